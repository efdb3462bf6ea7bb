/*
 * Checks the audit screen over two entries written with Auditor.registrar before it is composed.
 * The integrity check must first report an intact chain of 2 records. After one detail is changed
 * with raw SQL, the same check must report a broken chain. The search test checks that typing
 * filters the list by text. The waits use PantallaDePrueba's esperar and esperarTexto, which idle
 * the main looper and match text as a substring.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dalsavel.prestamo.data.Auditor
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.ui.screens.PantallaDePrueba.esperar
import com.dalsavel.prestamo.ui.screens.PantallaDePrueba.esperarTexto
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuditoriaScreenTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var db: BaseDatos

    @Before fun antes() {
        db = PantallaDePrueba.base()
        PantallaDePrueba.sesion(db, rol = "ADMIN")
        runBlocking {
            Auditor.registrar(db, "USUARIO_NUEVO", "Creó a Pedro")
            Auditor.registrar(db, "REGLAS", "Cambió las reglas")
        }
        compose.setContent { AuditoriaScreen(onBack = {}) }
    }

    @After fun despues() = PantallaDePrueba.cerrar(db)

    @Test fun listaLaCadenaIntactaYLuegoRota() {
        // Waits for the first entry, so the list has loaded before the button is pressed.
        compose.esperarTexto("Creó a Pedro")
        compose.onNodeWithText("Verificar integridad").performClick()
        compose.esperarTexto("Cadena íntegra: 2 registros")
        // The update bypasses Auditor and only changes stored content. The next check must detect
        // that the chain no longer matches.
        db.openHelper.writableDatabase.execSQL("UPDATE auditoria SET detalle = 'Nada' WHERE accion = 'REGLAS'")
        compose.onNodeWithText("Verificar integridad").performClick()
        compose.esperarTexto("Cadena rota")
    }

    @Test fun laBusquedaFiltraPorTexto() {
        compose.esperarTexto("Creó a Pedro")
        // The query is lower case; the entry with "Cambió las reglas" must still be found.
        compose.onNodeWithText("Buscar acción, usuario o detalle").performTextInput("reglas")
        // Waits for the other entry to vanish first. Otherwise esperarTexto could pass on the list
        // from before filtering.
        compose.esperar { compose.onAllNodesWithText("Creó a Pedro").fetchSemanticsNodes().isEmpty() }
        compose.esperarTexto("Cambió las reglas")
    }
}
