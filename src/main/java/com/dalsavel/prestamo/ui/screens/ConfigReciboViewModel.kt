/*
 * Holds the receipt settings from the repository as a StateFlow and runs a Bluetooth test print
 * with them. The screen reads config plus two Compose state values, and every action reports back
 * through mensaje. guardarLogo copies the picked image on the IO dispatcher and returns its path
 * through a callback, so saving it is left to a later guardar call. imprimirPrueba needs
 * impresoraMac set before it sends anything.
 */
package com.dalsavel.prestamo.ui.screens

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.ConfigRecibo
import com.dalsavel.prestamo.data.ConfigReciboRepositorio
import com.dalsavel.prestamo.impresion.Impresora
import com.dalsavel.prestamo.impresion.ReciboBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.Pair

/** Configuración del recibo y prueba de impresión por Bluetooth. */
class ConfigReciboViewModel(app: Application) : AndroidViewModel(app) {
    private val db = BaseDatos.obtener(app)
    private val repo = ConfigReciboRepositorio(db.configuracionDao())

    /**
     * Emits a default ConfigRecibo() until the repository's flow delivers a value. The upstream
     * stays active for 5000 ms after the last collector leaves, so a brief gap such as a rotation
     * does not restart it.
     */
    val config: StateFlow<ConfigRecibo> = repo.flujo()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ConfigRecibo())

    /**
     * Stays empty until buscarImpresoras runs, and is replaced as a whole on each call.
     */
    var impresoras by mutableStateOf<List<Pair<String, String>>>(emptyList())
        private set
    /**
     * Null means nothing to show. Each action overwrites it, so the latest action's text replaces
     * any earlier one.
     */
    var mensaje by mutableStateOf<String?>(null)
        private set

    /** Lee las impresoras YA emparejadas. */
    fun buscarImpresoras() {
        impresoras = Impresora.emparejadas(getApplication())
        mensaje = if (impresoras.isEmpty())
            "No hay impresoras emparejadas. Empareja la impresora en la configuración Bluetooth del celular."
        else null
    }

    fun guardar(c: ConfigRecibo) {
        viewModelScope.launch {
            repo.guardar(c)
            mensaje = "Configuración guardada."
        }
    }

    /** Guarda la imagen elegida en un archivo y entrega la ruta. */
    fun guardarLogo(uri: Uri, alListo: (String) -> Unit) {
        viewModelScope.launch {
            val ruta = withContext(Dispatchers.IO) {
                ReciboBuilder.guardarLogoEnArchivo(getApplication(), uri)
            }
            // A null path means the image could not be stored, and the callback is then not
            // called.
            if (ruta != null) alListo(ruta) else mensaje = "No se pudo cargar esa imagen."
        }
    }

    fun imprimirPrueba(c: ConfigRecibo) {
        val mac = c.impresoraMac
        // Returns before launching, so without a MAC no coroutine starts and nothing is sent.
        if (mac == null) { mensaje = "Primero elige una impresora."; return }
        viewModelScope.launch {
            mensaje = "Imprimiendo prueba…"
            val logo = ReciboBuilder.cargarLogo(c)
            val bytes = ReciboBuilder.bytes(c, ReciboBuilder.EJEMPLO, logo)
            val r = Impresora.enviar(getApplication(), mac, bytes)
            // On failure, uses the exception's message, or a hint to check the printer if there is
            // none.
            mensaje = r.fold(
                onSuccess = { "Prueba enviada. Si el texto se corta, revisa el ancho del papel." },
                onFailure = { "No se pudo imprimir: ${it.message ?: "revisa que esté encendida y cerca"}" }
            )
        }
    }
}
