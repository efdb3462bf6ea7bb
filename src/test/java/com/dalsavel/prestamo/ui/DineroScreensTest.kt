/*
 * Drives the money and report screens under Robolectric against an in-memory base that
 * BaseDatos.obtener hands to the screens' view models, with an admin in session and one client
 * seeded before each test. Most tests seed loans or capitals through the repositories, render one
 * screen inside PrestamoTema, then wait on the semantic tree, because the screens load their data
 * on coroutines. esperarTexto and campo are the usual ways in. After each test the FileProvider
 * cache, the session and the injected base are cleared and the base is closed, so the next test
 * starts from empty statics.
 */
package com.dalsavel.prestamo.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.core.content.FileProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.BaseDePrueba
import com.dalsavel.prestamo.data.CapitalRepositorio
import com.dalsavel.prestamo.data.ModoCapital
import com.dalsavel.prestamo.data.PrestamoRepositorio
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.data.Usuario
import com.dalsavel.prestamo.ui.screens.CalculadoraScreen
import com.dalsavel.prestamo.ui.screens.CapitalesScreen
import com.dalsavel.prestamo.ui.screens.CierreScreen
import com.dalsavel.prestamo.ui.screens.ComparativoScreen
import com.dalsavel.prestamo.ui.screens.ComparativoViewModel
import com.dalsavel.prestamo.ui.screens.RendimientoScreen
import com.dalsavel.prestamo.ui.screens.ReporteCapitalScreen
import com.dalsavel.prestamo.ui.screens.ReportesScreen
import com.dalsavel.prestamo.ui.theme.PrestamoTema
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Dinero y reportes detrás de la puerta: admin en sesión, la base en memoria como la de la app. */
@RunWith(RobolectricTestRunner::class)
class DineroScreensTest {
    /**
     * The rule hosts every setContent call and provides the waitUntil and node queries used
     * throughout.
     */
    @get:Rule val compose = createComposeRule()
    private lateinit var db: BaseDatos
    private lateinit var prestamos: PrestamoRepositorio
    private lateinit var admin: Usuario
    /**
     * Id of the client seeded in abrir. It stays zero only until abrir runs, and every loan
     * created in these tests belongs to it.
     */
    private var clienteId = 0L

    /**
     * runBlocking lets the suspending seed calls finish before any test body renders a screen. The
     * base must be installed before a screen's view model asks for it.
     */
    @Before fun abrir() = runBlocking {
        db = BaseDePrueba.abrir()
        // BaseDatos.obtener devuelve esta base: los view models la usan.
        BaseDatos::class.java.getDeclaredField("instancia").apply { isAccessible = true }.set(null, db)
        prestamos = PrestamoRepositorio(db)
        admin = BaseDePrueba.admin(db)
        clienteId = BaseDePrueba.cliente(db)
    }

    @After fun cerrar() {
        // FileProvider keeps each authority's roots in a static cache; the next test has another cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        Sesion.cerrar()
        // The private field is cleared before close, so it no longer points at this base once the
        // base is closed.
        BaseDatos::class.java.getDeclaredField("instancia").apply { isAccessible = true }.set(null, null)
        db.close()
    }

    /**
     * Polls for up to 5 s until some node's text equals texto exactly, since hasText defaults to
     * whole-text matching. On timeout it fails the test instead of returning false.
     */
    private fun esperarTexto(texto: String) =
        compose.waitUntil(5000) { compose.onAllNodes(hasText(texto)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Requiring the set-text action narrows the match to the editable field with that label, so
     * other nodes with the same words are not picked.
     */
    private fun campo(etiqueta: String) = compose.onNode(hasText(etiqueta) and hasSetTextAction())

    /** Préstamo de 1000 (cuotas de 250 + 50) con la primera cuota cobrada por [cobradorId]. */
    private fun prestamoCobrado(monto: Double, cobradorId: Long?, capitalId: Long? = null) = runBlocking {
        // Every caller here leaves capitalId at its default null. The capital test calls
        // BaseDePrueba.fijo directly to pass one.
        val id = prestamos.crear(BaseDePrueba.fijo(clienteId, capitalId))
        // Index 0 of cuotasLista is taken as the first cuota. A monto of 300 covers one whole 250
        // + 50 cuota, while 100 pays a third of it.
        prestamos.registrarPago(db.prestamoDao().cuotasLista(id)[0].id, monto, cobradorId = cobradorId)
    }

    @Test fun reportesMuestraLoCobradoYAbreElReporteDeCapital() {
        prestamoCobrado(300.0, admin.id)
        var abierto = ""
        // onCapital only records a route name, so the click can be checked without any navigation.
        compose.setContent { PrestamoTema { ReportesScreen(onCapital = { abierto = "reporte_capital" }) } }
        esperarTexto("Cierre · hoy")
        // onFirst is used because the same amount can appear in more than one place of the report.
        compose.onAllNodesWithText("RD$ 300.00").onFirst().assertExists()
        // 1000 lent, 300 of it paid back: 900 still owed.
        compose.onAllNodesWithText("RD$ 900.00").onFirst().assertExists()
        compose.onNodeWithText("Reporte de capital").performClick()
        assertEquals("reporte_capital", abierto)
    }

    @Test fun cierreConFaltanteQuedaPendienteYElAdminLoAprueba() {
        prestamoCobrado(300.0, admin.id)
        compose.setContent { PrestamoTema { CierreScreen(onBack = {}) } }
        // Counting 100 in cash against the 300 the admin collected gives the -200 difference
        // awaited below.
        campo("Efectivo contado").performTextInput("100")
        compose.onNodeWithText("Cerrar caja").performClick()
        // 200 short is beyond the default tolerance of 50.
        esperarTexto("Diferencia: RD$ -200.00")
        esperarTexto("Aprobar")
        // The closing is stored in REVISION before any approval. ultimo(admin.id) reads the
        // admin's latest closing.
        assertEquals("REVISION", runBlocking { db.cierreDao().ultimo(admin.id)!!.estado })

        // The approve button is scrolled into view first, since it can sit below the visible part
        // of the screen.
        compose.onNodeWithText("Aprobar").performScrollTo().performClick()
        // Waiting on the screen (not on the database alone) lets the main looper run the approval.
        compose.waitUntil(5000) { compose.onAllNodes(hasText("Aprobar")).fetchSemanticsNodes().isEmpty() }
        // Once the button has left the screen, the latest closing reads APROBADO and the pending
        // list is empty.
        assertEquals("APROBADO", runBlocking { db.cierreDao().ultimo(admin.id)!!.estado })
        compose.onNodeWithText("No hay cierres por aprobar.").assertExists()
    }

    @Test fun capitalNuevoConAporteYUnPrestamoMuestraSuSaldo() {
        compose.setContent { PrestamoTema { CapitalesScreen(onBack = {}, onReporteCapital = {}) } }
        esperarTexto("Crear capital")
        compose.onNodeWithText("Crear capital").performClick()
        campo("Nombre").performTextInput("Caja")
        campo("Monto inicial").performTextInput("10000")
        compose.onNodeWithText("Crear").performClick()
        // The balance line is the sign that the creation dialog saved and the list reloaded.
        esperarTexto("Disponible: RD$ 10,000.00")

        compose.onNodeWithContentDescription("Más").performClick()
        compose.onNodeWithText("Aporte de capital").performClick()
        campo("Monto").performTextInput("5000")
        compose.onNodeWithText("Guardar").performClick()
        esperarTexto("Disponible: RD$ 15,000.00")

        // single() also asserts that creating the capital and adding to it left exactly one
        // capital.
        val capitalId = runBlocking { db.capitalDao().lista().single().id }
        // The loan is made outside the UI, so the wait below passes only if the screen notices the
        // new row by itself.
        runBlocking { prestamos.crear(BaseDePrueba.fijo(clienteId, capitalId)) }
        // Worked sum: 10000 initial plus 5000 contributed is 15000. The 1000 loan drawn from it
        // leaves 14000 available and 1000 out on loan.
        esperarTexto("Disponible: RD$ 14,000.00")
        compose.onNodeWithText("En la calle: RD$ 1,000.00").assertExists()
    }

    @Test fun capitalNoSeCreaSinNombre() {
        compose.setContent { PrestamoTema { CapitalesScreen(onBack = {}, onReporteCapital = {}) } }
        esperarTexto("Crear capital")
        compose.onNodeWithText("Crear capital").performClick()
        // Pressing Crear with the name left empty must show the error and store no capital.
        compose.onNodeWithText("Crear").performClick()
        esperarTexto("Escribe un nombre")
        assertTrue(runBlocking { db.capitalDao().lista() }.isEmpty())
    }

    @Test fun reporteDeCapitalMuestraElMovimiento() {
        // A single 10000 capital created directly, not assigned to existing loans, gives the
        // report exactly one movement: its contribution.
        runBlocking { CapitalRepositorio(db).crear("Caja", 10000.0, ModoCapital.COMPUESTO, false) }
        compose.setContent { PrestamoTema { ReporteCapitalScreen(onBack = {}) } }
        esperarTexto("Valor total")
        // The report is one scrollable list, so rows outside the viewport are reached with
        // performScrollToNode on it before they are clicked or checked.
        val lista = compose.onNode(hasScrollToNodeAction())
        lista.performScrollToNode(hasText("Ver los 1 movimientos"))
        compose.onNodeWithText("Ver los 1 movimientos").performClick()
        lista.performScrollToNode(hasText("Aporte de capital"))
        compose.onNodeWithText("Aporte de capital").assertExists()
    }

    @Test fun rendimientoExportaUnXlsxConElMontoDelPrestamo() {
        prestamoCobrado(300.0, admin.id)
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The export lands under exportes in this test's own cache dir, which changes from test to
        // test.
        val carpeta = File(app.cacheDir, "exportes")
        compose.setContent { PrestamoTema { RendimientoScreen(onBack = {}) } }
        esperarTexto("Exportar a Excel")
        compose.onNodeWithText("Exportar a Excel").performClick()
        // The test waits first for the file, then for the progress label to disappear, so reading
        // starts only after the screen reports the export finished.
        compose.waitUntil(10000) { carpeta.listFiles()?.any { it.name.endsWith(".xlsx") } == true }
        compose.waitUntil(5000) { compose.onAllNodes(hasText("Exportando…")).fetchSemanticsNodes().isEmpty() }

        // single() also asserts that exactly one xlsx was written.
        val xlsx = carpeta.listFiles()!!.single { it.name.endsWith(".xlsx") }
        // An xlsx is a zip archive. The test requires the content-types, workbook and styles parts
        // to be present.
        ZipFile(xlsx).use { zip ->
            val nombres = zip.entries().toList().map { it.name }
            assertTrue(nombres.containsAll(listOf("[Content_Types].xml", "xl/workbook.xml", "xl/styles.xml")))
            // All sheet XML is read as UTF-8 and joined, so the check does not depend on which
            // sheet holds the client.
            val hojas = nombres.filter { it.startsWith("xl/worksheets/sheet") }
                .joinToString("") { zip.getInputStream(zip.getEntry(it)).readBytes().toString(Charsets.UTF_8) }
            // The client's sheet heads the loan's block with its amount.
            assertTrue(hojas.contains("P1 · RD$ 1,000.00"))
        }
    }

    @Test fun calculadoraDaLaTablaYPideElMonto() {
        compose.setContent { PrestamoTema { CalculadoraScreen(onVolver = {}) } }
        // Each field is cleared first so the typed value replaces whatever it held.
        campo("Monto").performTextClearance()
        campo("Monto").performTextInput("1000")
        campo("Plazo (cuotas)").performTextClearance()
        campo("Plazo (cuotas)").performTextInput("4")
        // 1000 at 20 % in 4: each cuota is 250 of capital and 50 of interest.
        esperarTexto("RD$ 300.00")
        // Exactly four nodes read 250.00, one capital cell per cuota. The total of 1200 is 4 ×
        // 300.
        assertEquals(4, compose.onAllNodesWithText("250.00").fetchSemanticsNodes().size)
        compose.onAllNodesWithText("RD$ 1,200.00").onFirst().assertExists()

        campo("Monto").performTextClearance()
        // Emptying Monto makes the input invalid, and the screen must then show the validation
        // message.
        esperarTexto("Monto, plazo y tasa deben ser mayores a 0.")
    }

    @Test fun calculadoraEnviaLaImagenDeLaCotizacionPorWhatsApp() {
        compose.setContent { PrestamoTema { CalculadoraScreen(onVolver = {}) } }
        // The button is scrolled into view before the click, since it can sit below the table.
        compose.onNodeWithText("Enviar por WhatsApp (imagen y texto)").performScrollTo().performClick()
        val app = ApplicationProvider.getApplicationContext<Application>()
        var enviado: Intent? = null
        // Reading the screen each time lets the main looper run the image coroutine.
        compose.waitUntil(10000) {
            // nextStartedActivity removes the intent from Robolectric's queue, so it is kept in
            // enviado the moment it appears.
            compose.onAllNodes(hasText("Imagen")).fetchSemanticsNodes().isNotEmpty() &&
                shadowOf(app).nextStartedActivity?.also { enviado = it } != null
        }
        assertEquals("com.whatsapp", enviado!!.`package`)
        assertEquals("image/jpeg", enviado!!.type)
        assertTrue(enviado!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Cotización de préstamo"))
        val uri = enviado!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The image travels as a content URI under the app's FileProvider authority, in the
        // exportes/cotizacion path.
        assertTrue(uri.toString().startsWith("content://com.dalsavel.prestamo.archivos/exportes/cotizacion/"))
    }

    @Test fun comparativoOrdenaLosCobradoresPorLoCobrado() {
        val luis = runBlocking { BaseDePrueba.usuario(db, rol = "COBRADOR", usuario = "luis") }
        val pedro = runBlocking { BaseDePrueba.usuario(db, rol = "COBRADOR", usuario = "pedro") }
        prestamoCobrado(100.0, luis.id)
        prestamoCobrado(300.0, pedro.id)
        // The view model is built here and passed in, so the test can read filas directly.
        val vm = ComparativoViewModel(ApplicationProvider.getApplicationContext())
        compose.setContent { PrestamoTema { ComparativoScreen(onVolver = {}, model = vm) } }
        // Either pedro on screen or rows in the model ends the wait.
        compose.waitUntil(5000) { compose.onAllNodes(hasText("pedro")).fetchSemanticsNodes().isNotEmpty() || vm.filas.isNotEmpty() }
        // Rows are ordered by amount collected: pedro with 300 comes before luis with 100, then
        // the remaining row.
        assertEquals(listOf("pedro", "luis", "ana"), vm.filas.map { it.nombre })
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("pedro"))
        // RD$ 400.00 equals both payments together, 100 + 300.
        compose.onAllNodesWithText("RD$ 400.00").onFirst().assertExists()
    }
}
