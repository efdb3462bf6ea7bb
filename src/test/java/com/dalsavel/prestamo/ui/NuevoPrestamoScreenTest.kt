/*
 * Walks the new-loan wizard end to end against an in-memory base installed for BaseDatos.obtener,
 * with an admin in session. Most tests fill the form through labelled fields, press register,
 * confirm, and then read the stored rows back by the debtor's cédula. The onBack callback setting
 * volvio is the signal that saving finished. esperar drains the main looper on every poll, so work
 * posted back to it runs before the condition is checked. The cases cover fixed, open, renewed and
 * pre-existing loans, a weekly schedule, guarantors, choosing a capital and a missing amount.
 */
package com.dalsavel.prestamo.ui

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.BaseDePrueba
import com.dalsavel.prestamo.data.CapitalRepositorio
import com.dalsavel.prestamo.data.Persona
import com.dalsavel.prestamo.data.PrestamoRepositorio
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import com.dalsavel.prestamo.ui.screens.NuevoPrestamoScreen
import com.dalsavel.prestamo.ui.theme.PrestamoTema
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.LocalDate

/** El asistente de préstamo nuevo, detrás de la puerta: un administrador en sesión y la base real en memoria. */
@RunWith(RobolectricTestRunner::class)
class NuevoPrestamoScreenTest {
    @get:Rule val composeRule = createComposeRule()
    private lateinit var db: BaseDatos
    /**
     * Set only by the screen's onBack. sinMonto relies on it staying false when validation stops
     * the save.
     */
    private var volvio = false

    @Before fun abrir() {
        db = BaseDePrueba.abrir()
        // BaseDatos.obtener devuelve la instancia ya abierta: los view models usan esta base.
        BaseDatos::class.java.getDeclaredField("instancia").apply { isAccessible = true }.set(null, db)
        runBlocking { BaseDePrueba.admin(db) }
    }

    /**
     * The compose rule accepts setContent only once per test, so each test calls pantalla once,
     * after its seeding.
     */
    private fun pantalla() = composeRule.setContent { PrestamoTema { NuevoPrestamoScreen(onBack = { volvio = true }) } }

    @After fun cerrar() {
        // The field is cleared before close, so it no longer points at this base once the base is
        // closed.
        BaseDatos::class.java.getDeclaredField("instancia").apply { isAccessible = true }.set(null, null)
        Sesion.cerrar()
        db.close()
    }

    /**
     * Each field is found by its visible label and scrolled into view before typing, since fields
     * can sit below the fold.
     */
    private fun escribir(etiqueta: String, texto: String) =
        composeRule.onNodeWithText(etiqueta).performScrollTo().performTextInput(texto)

    /** Espera trabajo en otros hilos: lo que vuelve al hilo principal queda en su cola hasta vaciarla. */
    private fun esperar(condicion: () -> Boolean) =
        composeRule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); condicion() }

    private fun clic(texto: String) = composeRule.onNodeWithText(texto).performScrollTo().performClick()

    /**
     * The 11 digits typed here are stored with dashes as 001-1391820-5, which is the form
     * prestamosDe looks up.
     */
    private fun deudorNuevo() {
        pantalla()
        clic("Datos del deudor")
        escribir("Cédula (11 dígitos)", "00113918205")
        escribir("Nombres", "Juan")
        escribir("Apellidos", "Pérez")
    }

    /**
     * Two presses are needed: the form's register button, then Registrar in the confirmation.
     * esperar then waits for onBack.
     */
    private fun registrar() {
        clic("Registrar préstamo")
        composeRule.onNodeWithText("Registrar").performClick()
        esperar { volvio }
    }

    /**
     * An unknown cédula yields an empty list rather than null.
     */
    private fun prestamosDe(cedula: String) = runBlocking {
        db.personaDao().buscarPorCedula(cedula)?.let { db.prestamoDao().prestamosDeCliente(it.id) }.orEmpty()
    }

    @Test fun prestamoFijoGuardaSusCuotas() {
        deudorNuevo()
        escribir("Monto prestado", "10000")
        escribir("Interés %", "20")
        escribir("Cuotas", "4")
        registrar()
        // single() also asserts that exactly one loan was created.
        val p = prestamosDe("001-1391820-5").single()
        assertEquals(10000.0, p.monto, 0.001)
        assertEquals(20.0, p.tasaInteres, 0.001)
        val cuotas = runBlocking { db.prestamoDao().cuotasLista(p.id) }
        assertEquals(4, cuotas.size)
        // 10000 at 20 % is 2000 of interest, so the four cuotas add up to 12000.
        assertEquals(12000.0, cuotas.sumOf { it.capital + it.interes }, 0.001)
    }

    @Test fun prestamoAbiertoSeGuardaComoAbierto() {
        deudorNuevo()
        clic("Préstamo abierto")
        escribir("Capital a prestar", "5000")
        escribir("Interés % por período", "10")
        registrar()
        val p = prestamosDe("001-1391820-5").single()
        assertEquals("ABIERTO", p.tipo)
        assertEquals(5000.0, p.monto, 0.001)
        // An open loan keeps its balance in a cuota numbered 0, which holds the full 5000 of
        // capital.
        val saldo = runBlocking { db.prestamoDao().cuotasLista(p.id) }.single { it.numero == 0 }
        assertEquals(5000.0, saldo.capital, 0.001)
    }

    @Test fun renovarCierraElAnteriorYPasaSuSaldo() {
        // Un préstamo de 1000 al 20 % en 4 cuotas de 300, con la mitad pagada: debe 600.
        val viejo = runBlocking {
            val repo = PrestamoRepositorio(db)
            // The old loan belongs to the seeded client, so choosing that client under Cliente
            // existente offers the renewal switch.
            val id = repo.crear(BaseDePrueba.fijo(BaseDePrueba.cliente(db)))
            db.prestamoDao().cuotasLista(id).take(2).forEach { repo.registrarPago(it.id, 300.0) }
            id
        }
        pantalla()
        clic("Cliente existente")
        // The client list loads asynchronously, so the test waits for the name before clicking it.
        esperar { composeRule.onAllNodes(hasText("Juan Pérez")).fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithText("Juan Pérez").performClick()
        // The switch is matched as the toggleable node beside its label.
        val renovar = isToggleable() and hasAnySibling(hasText("Renovar: el saldo pasa al préstamo nuevo"))
        esperar { composeRule.onAllNodes(renovar).fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNode(renovar).performScrollTo().performClick()
        escribir("Monto nuevo a prestar", "5000")
        escribir("Interés %", "20")
        escribir("Cuotas", "4")
        registrar()
        val prestamos = prestamosDe("001-1391820-5")
        // The replaced loan stays in the base, marked RENOVADO.
        assertEquals("RENOVADO", prestamos.single { it.id == viejo }.estado)
        // Interés sobre todo: capital 5000 + 600 y 20 % de interés sobre ese total.
        val nuevo = prestamos.single { it.id != viejo }
        assertEquals(5600.0, nuevo.monto, 0.001)
        assertEquals(20.0, nuevo.tasaInteres, 0.001)
    }

    @Test fun prestamoQueYaExistiaSeRegistraDesdeLoQueDebe() {
        deudorNuevo()
        clic("Ya existía")
        escribir("Debe hoy (total)", "6000")
        escribir("De eso, ¿cuánto es ganancia? (opcional)", "1000")
        escribir("Cuotas que faltan", "5")
        registrar()
        // 6000 que debe, 1000 de ganancia: capital 5000 al 20 %, en las 5 cuotas que faltan.
        val p = prestamosDe("001-1391820-5").single()
        // origen records that the loan was entered as already existing.
        assertEquals("EXISTENTE", p.origen)
        assertEquals(5000.0, p.monto, 0.001)
        assertEquals(20.0, p.tasaInteres, 0.001)
        assertEquals(5, runBlocking { db.prestamoDao().cuotasLista(p.id) }.size)
    }

    @Test fun semanalQueYaExistiaEmpiezaEnLaProximaCuota() {
        deudorNuevo()
        clic("Ya existía")
        escribir("Debe hoy (total)", "6000")
        escribir("Cuotas que faltan", "5")
        // The chip is clicked through its semantic action, which needs no on-screen position.
        composeRule.onNodeWithText("Semanal").performSemanticsAction(SemanticsActions.OnClick)
        registrar()
        // La próxima cuota que muestra el formulario (mañana) es la primera que se guarda.
        val primera = runBlocking { db.prestamoDao().cuotasLista(prestamosDe("001-1391820-5").single().id) }.first()
        // Comparing as LocalDate ignores the time of day held in the stored millis.
        assertEquals(LocalDate.now().plusDays(1), CalculadoraPrestamo.aLocalDate(primera.fechaVencimiento))
    }

    @Test fun garanteSeGuardaConElPrestamo() {
        deudorNuevo()
        // The guarantor switch is the toggleable node whose parent carries the Garante text.
        composeRule.onNode(isToggleable() and hasParent(hasText("Garante"))).performScrollTo().performClick()
        escribir("Cédula del garante", "40212345678")
        escribir("Nombres del garante", "Ana")
        escribir("Apellidos del garante", "Gómez")
        escribir("Monto prestado", "1000")
        escribir("Interés %", "10")
        escribir("Cuotas", "2")
        registrar()
        // Typed as 40212345678, the guarantor's cédula is stored as 402-1234567-8.
        val garante = runBlocking { db.personaDao().buscarPorCedula("402-1234567-8") }
        assertNotNull(garante)
        assertEquals(garante!!.id, prestamosDe("001-1391820-5").single().garanteId)
    }

    @Test fun garanteYaRegistradoSeBuscaPorSuCedulaConGuiones() {
        // The existing guarantor is stored already in dashed form, and insertar returns the row's
        // id.
        val maria = runBlocking { db.personaDao().insertar(Persona(cedula = "402-1234567-8", nombres = "María", apellidos = "Gómez")) }
        deudorNuevo()
        composeRule.onNode(isToggleable() and hasParent(hasText("Garante"))).performScrollTo().performClick()
        escribir("Cédula del garante", "40212345678")
        escribir("Nombres del garante", "María")
        escribir("Apellidos del garante", "Gómez")
        escribir("Monto prestado", "1000")
        escribir("Interés %", "10")
        escribir("Cuotas", "2")
        registrar()
        // No se crea otra María Gómez: el préstamo lleva la que ya existía.
        assertEquals(maria, prestamosDe("001-1391820-5").single().garanteId)
    }

    @Test fun conCapitalesHayQueElegirDeCualSale() {
        val capitales = CapitalRepositorio(db)
        // With a capital present, the form asks which capital the loan comes from before it saves.
        runBlocking { capitales.crear("Caja", 10000.0, "COMPUESTO", asignarPrestamosExistentes = false) }
        deudorNuevo()
        escribir("Monto prestado", "1000")
        escribir("Interés %", "20")
        escribir("Cuotas", "4")
        // This first press stops at the capital choice instead of saving.
        clic("Registrar préstamo")
        composeRule.onNodeWithText("Elige el capital").assertExists()
        // La ficha está en una fila con desplazamiento horizontal: se pulsa por su acción.
        composeRule.onNodeWithText("Caja · RD$ 10,000.00").performSemanticsAction(SemanticsActions.OnClick)
        // registrar presses Registrar préstamo again, now with the capital chosen, and confirms.
        registrar()
        val capitalId = runBlocking { db.capitalDao().lista().single().id }
        assertEquals(capitalId, prestamosDe("001-1391820-5").single().capitalId)
        // 10000 minus the 1000 lent leaves 9000 available.
        assertEquals(9000.0, runBlocking { capitales.saldo(capitalId)!!.disponible }, 0.001)
    }

    @Test fun sinMontoNoGuardaYLoDice() {
        deudorNuevo()
        escribir("Interés %", "20")
        escribir("Cuotas", "4")
        // Without an amount, validation keeps the wizard open: both messages show, nothing is
        // stored and onBack is never called.
        clic("Registrar préstamo")
        composeRule.onNodeWithText("Revisa los campos marcados en rojo antes de guardar.").assertExists()
        composeRule.onNodeWithText("Escribe el monto").assertExists()
        assertTrue(prestamosDe("001-1391820-5").isEmpty())
        assertTrue(!volvio)
    }
}
