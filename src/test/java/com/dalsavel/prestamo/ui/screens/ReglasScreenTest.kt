/*
 * Robolectric UI test that composes ReglasScreen on a fresh PantallaDePrueba database with an
 * ADMIN session, replaces the renewal percentage, presses Guardar, and reads the stored rules back
 * through ReglasRepositorio to check the value was persisted.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.ReglasRepositorio
import com.dalsavel.prestamo.ui.screens.PantallaDePrueba.esperar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReglasScreenTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var db: BaseDatos

    @Before fun antes() {
        db = PantallaDePrueba.base()
        // The session is opened before the screen is composed, so the screen starts with it in
        // place.
        PantallaDePrueba.sesion(db, rol = "ADMIN")
    }

    @After fun despues() = PantallaDePrueba.cerrar(db)

    @Test fun guardaUnaReglaYSeLeeDelRepositorio() {
        var volvio = false
        compose.setContent { ReglasScreen(onVolver = { volvio = true }) }
        compose.onNodeWithText("Mínimo pagado para renovar (%)").performTextReplacement("65")
        compose.onNodeWithText("Guardar").performScrollTo().performClick()
        // The test treats the onVolver callback as the signal that saving has finished, and reads
        // the database only after it.
        compose.esperar { volvio }
        val r = runBlocking { ReglasRepositorio(db.configuracionDao()).flujo().first() }
        // The field text "65" must come back as 65.0 itself, not as a fraction such as 0.65; the
        // zero delta means any rounding fails the test.
        assertEquals(65.0, r.minPagadoParaRenovar, 0.0)
    }
}
