/*
 * Runs Robolectric Compose tests on AccesoScreen against an emptied database with no session.
 * Small helpers wait by polling the semantics tree, type into dialog fields found by label, and
 * click buttons by text. Registration, login and password recovery are checked through the texts
 * shown and through Sesion.actual.
 */
package com.dalsavel.prestamo

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.ui.screens.AccesoScreen
import com.dalsavel.prestamo.ui.theme.PrestamoTema
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Detrás de la puerta: la pantalla de acceso con la base vacía, sin sesión. */
@RunWith(RobolectricTestRunner::class)
class AccesoScreenTest {
    @get:Rule val compose = createComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Room refuses clearAllTables on the main thread, so it runs on a worker thread and join waits
     * for it before the screen is set.
     */
    @Before fun baseVacia() {
        // BaseDatos is one instance per process; each test starts from empty tables.
        thread { BaseDatos.obtener(ctx).clearAllTables() }.join()
        // Without this, a session left by an earlier test would carry into the checks on
        // Sesion.actual.
        Sesion.cerrar()
        compose.setContent { PrestamoTema { AccesoScreen() } }
    }

    // waitForIdle runs the main looper, where the view model's coroutines resume.
    private fun esperar(condicion: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condicion() }
    /**
     * onAllNodesWithText returns an empty list rather than failing when the text is absent, so the
     * wait can keep polling.
     */
    private fun esperarTexto(texto: String) = esperar { compose.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Limited to dialog descendants because labels such as "Usuario" and "Contraseña" also exist
     * on the screen behind the dialog.
     */
    private fun enDialogo(etiqueta: String, valor: String) =
        compose.onNode(hasText(etiqueta) and hasAnyAncestor(isDialog())).performTextReplacement(valor)
    private fun boton(texto: String) = compose.onNode(hasText(texto) and hasClickAction()).performClick()
    /**
     * Screen buttons may sit below the fold of the scrolling screen, so they are scrolled into
     * view before the click; boton clicks directly.
     */
    private fun botonPantalla(texto: String) =
        compose.onNode(hasText(texto) and hasClickAction()).performScrollTo().performClick()
    private fun entrar(usuario: String, clave: String) {
        compose.onNodeWithText("Usuario").performTextReplacement(usuario)
        compose.onNodeWithText("Contraseña").performTextReplacement(clave)
        botonPantalla("Entrar")
    }

    /**
     * Only fills the form, with the same password in both fields; callers pick a role if needed
     * and press "Crear cuenta" themselves.
     */
    private fun registrar(nombre: String, usuario: String) {
        botonPantalla("¿No tienes cuenta? Regístrate")
        enDialogo("Nombre", nombre)
        enDialogo("Usuario", usuario)
        enDialogo("Contraseña", "abc123")
        enDialogo("Repite la contraseña", "abc123")
    }

    /** El código de recuperación que muestra el diálogo, y se sigue a la app con él guardado. */
    private fun codigoMostrado(): String {
        esperarTexto("Guarda tu código de recuperación")
        // Gathers the texts of every node inside the dialog and keeps the first one shaped like
        // four hyphen-separated groups of four characters; first throws if no text matches.
        val codigo = compose.onAllNodes(hasAnyAncestor(isDialog())).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
            .first { it.matches(Regex("[2-9A-HJ-NP-Z]{4}(-[2-9A-HJ-NP-Z]{4}){3}")) }
        // Both buttons must be pressed, in this order, before the app continues with the session.
        boton("Ya lo guardé")
        boton("Continuar")
        return codigo
    }

    @Test fun primerAdministradorEntraSoloConSuClave() {
        registrar("Ana Pérez", "ana")
        // The role selector may be below the visible part of the dialog, so it is scrolled to
        // before opening it.
        compose.onNode(hasText("Rol") and hasAnyAncestor(isDialog())).performScrollTo().performClick()
        compose.onNodeWithText("Administrador").performClick()
        boton("Crear cuenta")
        esperarTexto("Cuenta de administrador creada. Ya puedes entrar.")

        entrar("ana", "equivocada")
        esperarTexto("Usuario o contraseña incorrectos")
        // A wrong password must leave the session empty.
        assertEquals(null, Sesion.actual)

        entrar("ana", "abc123")
        esperar { Sesion.actual != null }
        assertEquals("ana", Sesion.actual?.usuario)
    }

    @Test fun recuperarConElCodigoDeRecuperacion() {
        // No role is chosen here, yet the assertion below expects SUPER_ADMIN. Recovery then uses
        // "jefe", so the account is stored under that name.
        registrar("Jefe", "@superusuario/jefe")
        boton("Crear cuenta")
        val codigo = codigoMostrado()
        assertEquals("SUPER_ADMIN", Sesion.actual?.rol)
        Sesion.cerrar()

        botonPantalla("¿Se te olvidó la contraseña?")
        enDialogo("Usuario", "jefe")
        enDialogo("Código de recuperación", codigo)
        enDialogo("Nueva contraseña", "nueva123")
        enDialogo("Repite la contraseña", "nueva123")
        boton("Cambiar contraseña")
        // A successful change shows a fresh recovery code, which must differ from the one just
        // used; codigoMostrado also clicks through, leaving jefe in session.
        assertNotEquals(codigo, codigoMostrado())
        assertEquals("jefe", Sesion.actual?.usuario)
    }
}
