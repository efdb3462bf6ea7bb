/*
 * Checks the licence screen for a device linked to the test server but holding no signed licence.
 * vincular runs before the session is opened and desvincular before the database is closed, so the
 * next test starts unlinked. "Verificar ahora" must complete a check and leave the state not
 * active. Unlinking must show the server's rejection after the typed confirmation.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.seguridad.EstadoLicencia
import com.dalsavel.prestamo.seguridad.Licencia
import com.dalsavel.prestamo.stubs.ServidorPrueba
import com.dalsavel.prestamo.ui.screens.PantallaDePrueba.esperar
import com.dalsavel.prestamo.ui.screens.PantallaDePrueba.esperarTexto
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Un equipo que quedó registrado en el servidor de prueba (dirección y número de equipo guardados,
 * sin licencia firmada): verificar y desvincular llegan al servidor, que los rechaza.
 */
@RunWith(RobolectricTestRunner::class)
class LicenciaScreenTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var db: BaseDatos

    @Before fun antes() {
        db = PantallaDePrueba.base()
        PantallaDePrueba.vincular(ServidorPrueba.iniciar())
        PantallaDePrueba.sesion(db)
        compose.setContent { LicenciaScreen(onVolver = {}) }
    }

    @After fun despues() {
        PantallaDePrueba.desvincular()
        PantallaDePrueba.cerrar(db)
    }

    @Test fun verificarAhoraLoRechazaElServidor() {
        compose.onNodeWithText("Verificar ahora").performScrollTo().performClick()
        // ultimaVerificacion becomes non-null once a check has finished. The button text is then
        // awaited again before the state is asserted.
        compose.esperar { Licencia.ultimaVerificacion.value != null }
        compose.esperarTexto("Verificar ahora")
        assertFalse(Licencia.estado.value is EstadoLicencia.Activa)
    }

    @Test fun desvincularMuestraElRechazo() {
        compose.onNodeWithText("Desvincular").performScrollTo().performClick()
        // The confirmation dialog has one editable field. onNode fails if there is not exactly
        // one.
        compose.onNode(hasSetTextAction()).performTextInput("desvincular")
        // Both the screen's button and the dialog's confirmation show this text. The last match is
        // taken as the dialog's button.
        compose.onAllNodesWithText("Desvincular").onLast().performClick()
        // The match is a substring, so a longer message that starts this way also passes.
        compose.esperarTexto("No se pudo desvincular")
    }
}
