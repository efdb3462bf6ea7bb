/*
 * Exercises the receipt sheet after one 300 payment to the seeded client: printing to a paired
 * Bluetooth printer, the no-printer message, row layout with real fonts, and sharing the receipt
 * image. preparar clears the statics, installs the in-memory base and registers the payment before
 * any screen exists, so UltimoPago.ids already holds the ids that abrirRecibo passes to the sheet.
 * Each test saves a receipt configuration first, then renders the sheet and waits for the saved
 * company name and the client line. After each test the statics are cleared again, along with the
 * session, the ids and the base.
 */
package com.dalsavel.prestamo.ui

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.BaseDePrueba
import com.dalsavel.prestamo.data.ConfigRecibo
import com.dalsavel.prestamo.data.ConfigReciboRepositorio
import com.dalsavel.prestamo.data.PrestamoRepositorio
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.data.UltimoPago
import com.dalsavel.prestamo.impresion.EscPos
import com.dalsavel.prestamo.ui.components.ReciboSheet
import com.dalsavel.prestamo.ui.theme.PrestamoTema
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/** El recibo tras un cobro de 300 a Juan Pérez: imprimir por Bluetooth y compartir la imagen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ReciboSheetTest {
    @get:Rule val composeRule = createComposeRule()
    private lateinit var db: BaseDatos
    /**
     * This is the Application of the current test. Shared images are written under its cache dir.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val mac = "00:11:22:33:44:55"

    @Before fun preparar() = runBlocking {
        CobrosDePrueba.olvidarEstaticos()
        db = BaseDePrueba.abrir()
        CobrosDePrueba.instalar(db)
        val prestamoId = CobrosDePrueba.prestamoQueVenceHoy(db)
        // This payment is what fills UltimoPago.ids, which abrirRecibo reads with !!.
        PrestamoRepositorio(db).registrarPago(db.prestamoDao().cuotasLista(prestamoId)[0].id, 300.0)
    }

    @After fun cerrar() {
        UltimoPago.cerrar(); Sesion.cerrar(); CobrosDePrueba.instalar(null); db.close()
        // The statics are cleared after closing too, so no later test inherits this Application's
        // roots or view-model factory.
        CobrosDePrueba.olvidarEstaticos()
    }

    private fun abrirRecibo(config: ConfigRecibo) {
        // Every config gets the same company name, so that text can show the saved configuration
        // reached the sheet.
        runBlocking { ConfigReciboRepositorio(db.configuracionDao()).guardar(config.copy(nombreEmpresa = "Prestamos Prueba")) }
        val ids = UltimoPago.ids.value!!
        composeRule.setContent { PrestamoTema { ReciboSheet(ids) { UltimoPago.cerrar() } } }
        // El nombre guardado en el papel dice que la configuración ya llegó.
        esperarTexto("Prestamos Prueba")
        esperarTexto("Cliente: Juan Pérez")
        // Que la hoja termine de subir antes de tocar sus botones.
        composeRule.waitForIdle()
    }

    private fun esperarTexto(texto: String) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * La imagen se dibuja y se comprime fuera del hilo principal; mientras tanto los botones de
     * enviar quedan apagados.
     */
    private fun esperarIntento(accion: String): Intent {
        // The Otra app button becoming enabled marks the image as ready. Only then is the started
        // intent looked up.
        composeRule.waitUntil(30_000) {
            composeRule.onAllNodes(hasText("Otra app") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        // iniciada skips intents with other actions, and the !! fails the test if none was
        // started.
        return CobrosDePrueba.iniciada(accion)!!
    }

    @Test fun imprimirMandaElReciboALaImpresoraEmparejada() {
        // The permission, an enabled adapter and a bonded device at mac together are what the
        // print path finds.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adaptador = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adaptador).setEnabled(true)
        val impresora = adaptador.getRemoteDevice(mac)
        shadowOf(adaptador).setBondedDevices(setOf(impresora))
        // Robolectric da el mismo socket a cada conexión del dispositivo: lo que se escribe en él
        // se lee por su otro extremo.
        val socket = impresora.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val recibido = ByteArrayOutputStream()
        // A daemon thread drains the sink while printing runs. It stops on -1 or an IOException
        // and never keeps the JVM from exiting.
        thread(isDaemon = true) {
            val buffer = ByteArray(4096)
            try {
                while (true) {
                    val n = shadowOf(socket).outputStreamSink.read(buffer)
                    if (n < 0) break
                    // The writes here and the later read of recibido share its lock.
                    synchronized(recibido) { recibido.write(buffer, 0, n) }
                }
            } catch (_: IOException) {
            }
        }

        abrirRecibo(ConfigRecibo(impresoraNombre = "PT-210", impresoraMac = mac))
        composeRule.onNodeWithText("Imprimir").performScrollTo().performClick()
        esperarTexto("Recibo enviado a la impresora.")

        val bytes = synchronized(recibido) { recibido.toByteArray() }
        // ESC @ abre el trabajo; el nombre y el monto van en PC850.
        assertEquals(listOf<Byte>(0x1B, 0x40), bytes.take(2))
        // ISO-8859-1 maps each byte to one char and back, so the encoded bytes can be searched as
        // text.
        val texto = String(bytes, Charsets.ISO_8859_1)
        // EscPos.codificar gives the bytes the client line should carry, so the accented letter is
        // matched in the printer's encoding.
        assertTrue(texto.contains(String(EscPos.codificar("Cliente: Juan Pérez"), Charsets.ISO_8859_1)))
        assertTrue(texto.contains("RD$ 300.00"))
    }

    /** Con las letras de verdad (gráficos nativos), las filas llenas del papel caben enteras. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun lasFilasDelPapelCabenEnteras() {
        abrirRecibo(ConfigRecibo())
        // Rows are matched by substring, so whatever follows each label on its line does not
        // matter.
        for (fila in listOf("No.", "Fecha", "TOTAL PAGADO", "Saldo pendiente", "Cobrado por")) {
            val capas = mutableListOf<TextLayoutResult>()
            composeRule.onNode(hasText(fila, substring = true))
                .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(capas) }
            assertFalse(fila, capas.single().hasVisualOverflow)
        }
    }

    @Test fun sinImpresoraLaHojaLoDice() {
        // With the default ConfigRecibo the sheet has no printer, so Imprimir answers with the
        // message.
        abrirRecibo(ConfigRecibo())
        composeRule.onNodeWithText("Imprimir").performScrollTo().performClick()
        esperarTexto("Aún no hay impresora. Configúrala en Ajustes > Recibo e impresora.")
    }

    @Test fun compartirMandaLaImagenPorWhatsAppOOtraApp() {
        abrirRecibo(ConfigRecibo())
        composeRule.onNodeWithText("WhatsApp").performScrollTo().performClick()
        val envio = esperarIntento(Intent.ACTION_SEND)
        assertEquals("com.whatsapp", envio.`package`)
        // The jid is built from the stored phone, with 809-555-1234 becoming 18095551234, followed
        // by a fixed suffix.
        assertEquals("18095551234@s.whatsapp.net", envio.getStringExtra("jid"))
        val imagen = envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", imagen.scheme)
        assertEquals("com.dalsavel.prestamo.archivos", imagen.authority)
        // La URI apunta a la imagen guardada en cache/exportes.
        assertTrue(File(app.cacheDir, imagen.path!!).length() > 0)

        composeRule.onNodeWithText("Otra app").performScrollTo().performClick()
        val selector = esperarIntento(Intent.ACTION_CHOOSER)
        // The chooser wraps a plain ACTION_SEND carrying the same image URI as the WhatsApp
        // intent.
        val otra = selector.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, otra.action)
        assertEquals(imagen, otra.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }
}
