/*
 * Checks that an admin can change their own password from the settings screen. The user "ana" is
 * created with "vieja123" and the screen is composed with no-op navigation callbacks. The cambiar
 * helper opens the dialog, fills the current password and the new one twice, and saves. One test
 * then logs out and logs in through AccesoViewModel with the new password. The other expects the
 * error text for a wrong current password.
 */
package com.dalsavel.prestamo.ui.screens

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.Sesion
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AjustesScreenTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var db: BaseDatos

    @Before fun antes() {
        db = PantallaDePrueba.base()
        PantallaDePrueba.sesion(db, rol = "ADMIN", usuario = "ana", clave = "vieja123")
        // Every navigation callback is empty; these tests only use the password dialog.
        compose.setContent { AjustesScreen({}, {}, {}, {}, {}, {}, {}, {}, {}) }
    }

    @After fun despues() = PantallaDePrueba.cerrar(db)

    private fun cambiar(actual: String, nueva: String) {
        // The option may sit below the visible area, so it is scrolled into view before the click.
        compose.onNodeWithText("Cambiar mi contraseña").performScrollTo().performClick()
        compose.onNodeWithText("Contraseña actual").performTextInput(actual)
        compose.onNodeWithText("Nueva contraseña").performTextInput(nueva)
        // The repeated password always matches, so a rejection can only come from the check of the
        // current password.
        compose.onNodeWithText("Repite la nueva contraseña").performTextInput(nueva)
        compose.onNodeWithText("Guardar").performClick()
    }

    @Test fun cambiaSuClaveYEntraConLaNueva() {
        cambiar("vieja123", "nueva456")
        // The dialog closing, and with it the "Contraseña actual" field, is the sign that the save
        // finished.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Contraseña actual").fetchSemanticsNodes().isEmpty() }
        // The session is closed so that Sesion.actual can only become non-null again through the
        // login below.
        Sesion.cerrar()
        val acceso = AccesoViewModel(ApplicationProvider.getApplicationContext())
        acceso.entrar("ana", "nueva456")
        // The loop idles the main looper on each poll, since the view model's work runs there. It
        // stops on either a session or an error, and the asserts below tell them apart.
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            Sesion.actual != null || acceso.error != null
        }
        assertEquals(null, acceso.error)
        assertEquals("ana", Sesion.actual?.usuario)
    }

    @Test fun claveActualEquivocadaSeRechaza() {
        // The current password is wrong, so the screen must reject the change instead of saving
        // it.
        cambiar("otra999", "nueva456")
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("La contraseña actual no es correcta").fetchSemanticsNodes().isNotEmpty()
        }
    }
}
