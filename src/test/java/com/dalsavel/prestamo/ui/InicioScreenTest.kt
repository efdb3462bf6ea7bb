/*
 * Renders the collections home screen with the receipt sheet layered on top, against an in-memory
 * base holding one loan whose first cuota of 300 falls due today. preparar clears the static
 * caches, installs the base for BaseDatos.obtener and seeds the data before setContent, so the
 * screen's first load already sees the loan. The tests check the list, paying with confirmation,
 * that a second receipt sheet starts fresh, and the WhatsApp reminder. UltimoPago.ids decides
 * whether the sheet is shown, and it is reset after each test.
 */
package com.dalsavel.prestamo.ui

import android.content.Intent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.BaseDePrueba
import com.dalsavel.prestamo.data.Persona
import com.dalsavel.prestamo.data.PrestamoRepositorio
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.data.UltimoPago
import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import com.dalsavel.prestamo.ui.components.ReciboSheet
import com.dalsavel.prestamo.ui.screens.InicioScreen
import com.dalsavel.prestamo.ui.theme.PrestamoTema
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Cobros del día: la lista, el pago confirmado que abre el recibo y el recordatorio. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class InicioScreenTest {
    @get:Rule val composeRule = createComposeRule()
    private lateinit var db: BaseDatos
    private var prestamoId = 0L

    @Before fun preparar() = runBlocking {
        // This has to run before the new base and screen, because the statics still hold the
        // previous test's Application and cache roots.
        CobrosDePrueba.olvidarEstaticos()
        db = BaseDePrueba.abrir()
        CobrosDePrueba.instalar(db)
        prestamoId = CobrosDePrueba.prestamoQueVenceHoy(db)
        // Como AppPrestamos: la pantalla y, sobre ella, el recibo del último pago.
        composeRule.setContent {
            PrestamoTema {
                InicioScreen()
                // The sheet is shown only while ids holds a value. Its close callback resets ids
                // to null, which removes the sheet.
                val ultimo by UltimoPago.ids.collectAsState()
                ultimo?.let { ReciboSheet(it) { UltimoPago.cerrar() } }
            }
        }
    }

    // The database stays open: a screen coroutine may still read it after the test.
    @After fun cerrar() { UltimoPago.cerrar(); Sesion.cerrar(); CobrosDePrueba.instalar(null) }

    /** Espera el texto y que las hojas terminen de moverse antes de tocar nada. */
    private fun esperarTexto(texto: String) {
        composeRule.waitUntil(20_000) { composeRule.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }
        composeRule.waitForIdle()
    }

    @Test fun laCuotaDeHoySaleEnLaLista() {
        esperarTexto("Juan Pérez")
        composeRule.onNodeWithText("Cuota 1 · Vence hoy").assertExists()
        // The counter shows one pending cuota, from the only loan seeded.
        composeRule.onNodeWithText("Por cobrar (1)").assertExists()
    }

    @Test fun pagarConConfirmacionRegistraElPagoYAbreElRecibo() {
        esperarTexto("Ver")
        composeRule.onNodeWithText("Ver").performClick()
        esperarTexto("Pagar")
        // The first Pagar node is taken, since the label can appear more than once.
        composeRule.onAllNodesWithText("Pagar")[0].performClick()
        composeRule.onNodeWithText("¿Pagar la cuota 1?").assertExists()
        composeRule.onNodeWithText("Cobrar").performClick()
        // After Cobrar confirms the dialog, the test polls the base until a payment row exists,
        // instead of watching the screen.
        composeRule.waitUntil(20_000) {
            runBlocking { db.pagoDao().pagosDePrestamoLista(prestamoId) }.isNotEmpty()
        }
        // The single payment is 300: the whole first cuota of 250 capital and 50 interest.
        assertEquals(300.0, runBlocking { db.pagoDao().pagosDePrestamoLista(prestamoId) }.single().monto, 0.0)
        esperarTexto("Cliente: Juan Pérez")
        composeRule.onNodeWithText("RECIBO DE PAGO").assertExists()
    }

    /** La hoja del primer cobro (Juan) queda con un mensaje; la del segundo (Jorge) no lo hereda. */
    @Test fun elSegundoCobroAbreSuReciboSinElMensajeDelPrimero() {
        runBlocking {
            // The second client's loan also starts one month back, so its first cuota is due today
            // too and shows in the list.
            val jorge = db.personaDao().insertar(Persona(cedula = "00100000008", nombres = "Jorge", apellidos = "Castillo"))
            val inicio = CalculadoraPrestamo.aMillis(LocalDate.now().minusMonths(1))
            PrestamoRepositorio(db).crear(BaseDePrueba.fijo(jorge).copy(fechaInicio = inicio))
            // The first client's cuota is paid through the repository, not the screen. The test
            // then waits for that payment's receipt without touching the UI.
            PrestamoRepositorio(db).registrarPago(db.prestamoDao().cuotasLista(prestamoId)[0].id, 300.0)
        }
        esperarTexto("Cliente: Juan Pérez")
        composeRule.onNodeWithText("Imprimir").performScrollTo().performClick()
        esperarTexto("Aún no hay impresora. Configúrala en Ajustes > Recibo e impresora.")
        composeRule.onNodeWithText("Cerrar").performScrollTo().performClick()
        // Waiting for ids to become null proves the first sheet closed before the second payment
        // starts.
        composeRule.waitUntil(20_000) { UltimoPago.ids.value == null }

        esperarTexto("Jorge Castillo")
        composeRule.onNodeWithText("Ver").performClick()
        esperarTexto("Pagar")
        composeRule.onAllNodesWithText("Pagar")[0].performClick()
        composeRule.onNodeWithText("Cobrar").performClick()
        esperarTexto("Cliente: Jorge Castillo")
        // substring = true catches the printer message in any wording. The second sheet must not
        // carry it over from the first.
        composeRule.onNodeWithText("Aún no hay impresora", substring = true).assertDoesNotExist()
    }

    @Test fun elRecordatorioAbreWhatsAppConElTelefonoDelCliente() {
        esperarTexto("Juan Pérez")
        composeRule.onNodeWithContentDescription("Recordar").performClick()
        esperarTexto("Abrir WhatsApp")
        composeRule.onNodeWithText("Abrir WhatsApp").performClick()
        // iniciada skips other started activities and returns the first one with ACTION_VIEW.
        val intento = CobrosDePrueba.iniciada(Intent.ACTION_VIEW)!!
        assertEquals("com.whatsapp", intento.`package`)
        // The stored phone 809-555-1234 appears as 18095551234 in the link: the dashes are removed
        // and a leading 1 is added.
        assertTrue(intento.dataString!!.startsWith("https://api.whatsapp.com/send?phone=18095551234&text="))
    }
}
