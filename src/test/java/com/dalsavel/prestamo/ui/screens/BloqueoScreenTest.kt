package com.dalsavel.prestamo.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import com.dalsavel.prestamo.seguridad.EstadoLicencia
import com.dalsavel.prestamo.seguridad.Licencia
import com.dalsavel.prestamo.stubs.ServidorPrueba
import com.dalsavel.prestamo.ui.screens.PantallaDePrueba.esperar
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Un equipo registrado en el servidor de prueba sin licencia firmada: la pantalla de bloqueo. */
@RunWith(RobolectricTestRunner::class)
class BloqueoScreenTest {
    @get:Rule val compose = createComposeRule()

    @Before fun antes() = PantallaDePrueba.vincular(ServidorPrueba.iniciar())

    @After fun despues() = PantallaDePrueba.desvincular()

    @Test fun verificaSolaCadaDiezSegundos() {
        val consultas = { ServidorPrueba.recibidas["licencia"] ?: 0 }
        compose.mainClock.autoAdvance = false
        compose.setContent { BloqueoScreen(Licencia.estado.value as EstadoLicencia.Bloqueada) }
        // Sin tocar "Reintentar ahora": el reloj avanza y llega la segunda consulta, que el servidor rechaza.
        compose.esperar { compose.mainClock.advanceTimeBy(1_000); consultas() >= 2 }
        assertFalse(Licencia.estado.value is EstadoLicencia.Activa)
    }
}
