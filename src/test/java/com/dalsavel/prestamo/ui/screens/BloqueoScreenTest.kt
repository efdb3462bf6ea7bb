package com.dalsavel.prestamo.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.dalsavel.prestamo.AlmacenLlavesPrueba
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
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Before fun antes() {
        AlmacenLlavesPrueba.instalar()
        Licencia.iniciar(ctx)
        registro().edit().putString("url", ServidorPrueba.iniciar()).putLong("disp", 7L).commit()
        Licencia.evaluar()
    }

    @After fun despues() {
        registro().edit().clear().commit()
        Licencia.evaluar()
    }

    @Suppress("UNCHECKED_CAST")
    private fun registro(): SharedPreferences =
        (Licencia::class.java.getDeclaredField("prefs\$delegate").apply { isAccessible = true }
            .get(Licencia) as Lazy<SharedPreferences>).value

    @Test fun verificaSolaCadaDiezSegundos() {
        val consultas = { ServidorPrueba.recibidas["licencia"] ?: 0 }
        compose.mainClock.autoAdvance = false
        compose.setContent { BloqueoScreen(Licencia.estado.value as EstadoLicencia.Bloqueada) }
        // Sin tocar "Reintentar ahora": el reloj avanza y llega la segunda consulta, que el servidor rechaza.
        compose.esperar { compose.mainClock.advanceTimeBy(1_000); consultas() >= 2 }
        assertFalse(Licencia.estado.value is EstadoLicencia.Activa)
    }
}
