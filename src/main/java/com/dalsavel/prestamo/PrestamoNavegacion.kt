package com.dalsavel.prestamo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.actualizacion.AvisoActualizacion
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.seguridad.EstadoAgente
import com.dalsavel.prestamo.seguridad.EstadoLicencia
import com.dalsavel.prestamo.seguridad.Licencia
import com.dalsavel.prestamo.seguridad.ModoAgente
import com.dalsavel.prestamo.ui.AppPrestamos
import com.dalsavel.prestamo.ui.agente.AgenteApp
import com.dalsavel.prestamo.ui.components.IndicadorSync
import com.dalsavel.prestamo.ui.screens.BloqueoScreen
import com.dalsavel.prestamo.ui.screens.PuertaAcceso
import com.dalsavel.prestamo.ui.screens.VincularScreen
import com.dalsavel.prestamo.ui.theme.PrestamoTema

/**
 * Raíz de la interfaz: un teléfono de agente abre la app del agente; si no, manda la licencia
 * (cargando, sin vincular, bloqueada) y, con licencia activa, la sesión (acceso o la app).
 */
@Composable
fun PrestamoNavegacion() {
    PrestamoTema {
        val agente by ModoAgente.estado.collectAsState()
        val licencia by Licencia.estado.collectAsState()
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            if (agente is EstadoAgente.Activo) {
                AgenteApp()
            } else when (val l = licencia) {
                EstadoLicencia.Cargando -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                EstadoLicencia.NoVinculado -> VincularScreen()
                is EstadoLicencia.Bloqueada -> BloqueoScreen(l)
                is EstadoLicencia.Activa -> if (Sesion.actual == null) PuertaAcceso() else AppPrincipal()
            }
        }
        // Aviso de versión nueva, sobre cualquier pantalla.
        AvisoActualizacion()
    }
}

/** La app con sesión abierta. */
@Composable
private fun AppPrincipal() {
    Box(Modifier.fillMaxSize()) {
        AppPrestamos()
        // Estado de la sincronización, arriba y al centro.
        IndicadorSync(Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 8.dp))
    }
}
