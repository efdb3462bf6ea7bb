/*
 * Tests the client screens against a real in-memory database with an admin signed in. In abrir the
 * database is put into BaseDatos's instancia field, so view models built by the screens read the
 * same rows that the test seeds and checks. Text is entered through the SetText semantics action,
 * and waits poll the semantics tree for text. The loan record's annul and revert are called on its
 * view model directly, and the rest goes through clicks.
 */
package com.dalsavel.prestamo.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.BaseDePrueba
import com.dalsavel.prestamo.data.CreditoRepositorio
import com.dalsavel.prestamo.data.Persona
import com.dalsavel.prestamo.data.PrestamoRepositorio
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.data.Usuario
import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import com.dalsavel.prestamo.domain.Seguridad
import androidx.test.core.app.ApplicationProvider
import com.dalsavel.prestamo.ui.screens.ClienteDetalleScreen
import com.dalsavel.prestamo.ui.screens.ClienteDetalleViewModel
import com.dalsavel.prestamo.ui.screens.ClienteFormScreen
import com.dalsavel.prestamo.ui.screens.ClientesScreen
import com.dalsavel.prestamo.ui.screens.HistorialCreditoScreen
import com.dalsavel.prestamo.ui.theme.PrestamoTema
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

/** Pantallas de clientes detrás de la puerta: admin en sesión, base en memoria real. */
// A tall screen keeps the whole form and record on screen, so clicks land.
@Config(qualifiers = "w480dp-h2400dp")
@RunWith(RobolectricTestRunner::class)
class ClientesScreensTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var db: BaseDatos

    /**
     * After the database is installed, the admin Ana is inserted and her session started with the
     * generated id.
     */
    @Before fun abrir() = runBlocking {
        db = BaseDePrueba.abrir()
        // BaseDatos.obtener devuelve esta base: los view models la usan.
        BaseDatos::class.java.getDeclaredField("instancia").apply { isAccessible = true }.set(null, db)
        val u = Usuario(nombre = "Ana", usuario = "ana", claveHash = Seguridad.hashear("1234"), rol = "ADMIN")
        Sesion.iniciar(u.copy(id = db.usuarioDao().insertar(u)))
    }

    /**
     * Clears the session and the instance field before closing the database, in the reverse order
     * of abrir.
     */
    @After fun cerrar() {
        Sesion.cerrar()
        BaseDatos::class.java.getDeclaredField("instancia").apply { isAccessible = true }.set(null, null)
        db.close()
    }

    /**
     * Polls for up to 20 s until some node carries the text; with substring set, a partial match
     * is enough.
     */
    private fun esperarTexto(texto: String, substring: Boolean = false) =
        compose.waitUntil(20000) { compose.onAllNodes(hasText(texto, substring)).fetchSemanticsNodes().isNotEmpty() }

    // SetText without focus: a focused field's caret keeps blinking on the test clock.
    private fun escribir(etiqueta: String, texto: String) =
        compose.onNodeWithText(etiqueta).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(texto)) }

    /**
     * True when no node carries exactly this text.
     */
    private fun sinTexto(texto: String) =
        compose.onAllNodes(hasText(texto)).fetchSemanticsNodes().isEmpty()

    /**
     * Saving calls onBack, which flips lista to true and swaps the form for the client list.
     */
    @Test fun crearClienteYEncontrarloBuscando() {
        runBlocking { BaseDePrueba.cliente(db) } // Juan Pérez
        var lista by mutableStateOf(false)
        compose.setContent {
            PrestamoTema {
                if (lista) ClientesScreen(onAbrirCliente = {})
                else ClienteFormScreen(clienteId = null, onBack = { lista = true })
            }
        }
        escribir("Cédula (11 dígitos)", "40212345678")
        escribir("Nombres", "María")
        escribir("Apellidos", "Gómez")
        compose.onNodeWithText("Guardar cliente").performClick()
        // The save resumes on the main looper; let its clock run too.
        compose.waitUntil(20000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); lista }
        esperarTexto("Juan Pérez")
        escribir("Buscar por nombre o cédula", "Góm")
        esperarTexto("María Gómez")
        // The search "Góm" must leave only María Gómez, so the seeded Juan Pérez drops out of the
        // list.
        compose.waitUntil(20000) { sinTexto("Juan Pérez") }
        // The 11 digits typed are stored as the formatted cédula 402-1234567-8.
        assertEquals("402-1234567-8", runBlocking { db.personaDao().buscarPorCedula("402-1234567-8") }?.cedula)
    }

    /**
     * Nombres is left empty, so saving shows the general warning plus that field's error and
     * writes nothing.
     */
    @Test fun campoObligatorioVacioSeRechaza() {
        compose.setContent { PrestamoTema { ClienteFormScreen(clienteId = null, onBack = {}) } }
        escribir("Cédula (11 dígitos)", "40212345678")
        escribir("Apellidos", "Gómez")
        compose.onNodeWithText("Guardar cliente").performClick()
        compose.onNodeWithText("Revisa los campos marcados en rojo antes de guardar.").assertExists()
        compose.onNodeWithText("Escribe los nombres").assertExists()
        compose.waitForIdle()
        assertEquals(null, runBlocking { db.personaDao().buscarPorCedula("402-1234567-8") })
    }

    /**
     * Archiving hides the client from the list until the Archivados filter is chosen.
     */
    @Test fun archivarLoOcultaHastaVerArchivados() {
        val id = runBlocking { BaseDePrueba.cliente(db) }
        var lista by mutableStateOf(false)
        compose.setContent {
            PrestamoTema {
                if (lista) ClientesScreen(onAbrirCliente = {})
                else ClienteFormScreen(clienteId = id, onBack = {})
            }
        }
        esperarTexto("Archivar cliente")
        compose.onNodeWithText("Archivar cliente").performClick()
        // Waits until the archived flag is written before switching to the list.
        compose.waitUntil(20000) { runBlocking { db.personaDao().porId(id)!!.archivado } }
        lista = true
        esperarTexto("No hay clientes.")
        assertTrue(sinTexto("Juan Pérez"))
        compose.onNodeWithText("Archivados").performClick()
        esperarTexto("Juan Pérez")
    }

    /**
     * A temporary file is set as the client's cédula front photo, then deleted on screen but never
     * saved.
     */
    @Test fun borrarLaFotoSinGuardarConservaLaDelCliente() {
        val foto = java.io.File.createTempFile("cedula", ".jpg")
        val id = runBlocking {
            BaseDePrueba.cliente(db).also { db.personaDao().actualizar(db.personaDao().porId(it)!!.copy(fotoCedulaFrente = foto.path)) }
        }
        compose.setContent { PrestamoTema { ClienteFormScreen(clienteId = id, onBack = {}) } }
        compose.waitUntil(20000) { compose.onAllNodesWithContentDescription("Borrar foto").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Borrar foto").performClick()
        // Left without saving: the stored record still points at this file.
        assertTrue(foto.exists())
    }

    /** La ficha con su view model a mano: anular y revertir piden la clave en un diálogo que
     *  bajo Robolectric no deja a Compose quedar inactivo, así que esas dos van por el modelo. */
    private fun ficha(clienteId: Long): ClienteDetalleViewModel {
        val vm = ClienteDetalleViewModel(ApplicationProvider.getApplicationContext())
        compose.setContent {
            PrestamoTema { ClienteDetalleScreen(clienteId, onBack = {}, onEditarCliente = {}, onNuevoCredito = {}, onHistorial = {}, model = vm) }
        }
        return vm
    }

    /**
     * The fixed loan has 4 cuotas of 300: paying the first leaves 900, and the reversal brings
     * back 1200.
     */
    @Test fun pagarUnaCuotaBajaElSaldoYRevertirLaDevuelve() {
        val clienteId = runBlocking { BaseDePrueba.cliente(db) }
        val prestamoId = runBlocking { PrestamoRepositorio(db).crear(BaseDePrueba.fijo(clienteId)) }
        val vm = ficha(clienteId)
        esperarTexto("Ver cuotas")
        compose.onNodeWithText("Ver cuotas").performClick()
        // 4 cuotas de 300.
        compose.onNodeWithText("Pagar todas · RD$ 1,200.00").assertExists()
        // Pays the first cuota shown, then confirms with Cobrar.
        compose.onAllNodesWithText("Pagar").onFirst().performClick()
        compose.onNodeWithText("Cobrar").performClick()
        esperarTexto("Pagar todas · RD$ 900.00")

        val pago = runBlocking { db.pagoDao().pagosDePrestamoLista(prestamoId) }.single()
        assertNull(runBlocking { vm.revertir(pago.id, "cobro equivocado") })
        esperarTexto("Pagar todas · RD$ 1,200.00")
        // The reversal adds a −300 pago and keeps the original 300.
        assertEquals(listOf(300.0, -300.0), runBlocking { db.pagoDao().pagosDePrestamoLista(prestamoId) }.map { it.monto })
    }

    /**
     * A payment is recorded first, so annulling keeps the loan with state ANULADO.
     */
    @Test fun anularUnPrestamo() {
        val clienteId = runBlocking { BaseDePrueba.cliente(db) }
        // With a payment the loan stays as ANULADO (without one it is deleted).
        val prestamoId = runBlocking {
            val repo = PrestamoRepositorio(db)
            repo.crear(BaseDePrueba.fijo(clienteId)).also { repo.registrarPago(db.prestamoDao().cuotasLista(it)[0].id, 300.0) }
        }
        val vm = ficha(clienteId)
        esperarTexto("Ver cuotas")
        compose.onNodeWithText("Ver cuotas").performClick()
        // The Anular button only has to be present; the annulment itself goes through the view
        // model.
        compose.onNodeWithText("Anular").assertExists()
        assertNull(runBlocking { vm.anular(prestamoId, false, "el cliente desistió") })
        assertEquals("ANULADO", runBlocking { db.prestamoDao().prestamoPorId(prestamoId)!!.estado })
    }

    /**
     * A late payment should bring the credit score below 100, and the history screen should show
     * that value.
     */
    @Test fun historialMuestraElPuntajeDeUnClienteQuePagoTarde() {
        val clienteId = runBlocking { BaseDePrueba.cliente(db) }
        runBlocking {
            // La primera cuota venció hace 15 días y se paga hoy: tarde.
            val inicio = CalculadoraPrestamo.aMillis(LocalDate.now().minusDays(45))
            val repo = PrestamoRepositorio(db)
            val id = repo.crear(BaseDePrueba.fijo(clienteId).copy(fechaInicio = inicio))
            repo.registrarPago(db.prestamoDao().cuotasLista(id)[0].id, 300.0)
        }
        // The score is worked out from the database directly, so the screen's text can be compared
        // with it.
        val puntaje = runBlocking { CreditoRepositorio.calcular(db, clienteId) }!!.puntaje.valor
        assertTrue(puntaje < 100)
        compose.setContent { PrestamoTema { HistorialCreditoScreen(idCliente = clienteId, onVolver = {}) } }
        // The score appears followed by a colon, matched as part of a longer text.
        esperarTexto("Puntaje $puntaje:", substring = true)
        esperarTexto("$puntaje")
    }
}
