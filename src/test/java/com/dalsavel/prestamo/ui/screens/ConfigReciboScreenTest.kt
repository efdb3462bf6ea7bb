/*
 * Checks the receipt settings screen end to end. A changed company name must be saved to the
 * configuration and then appear in the bytes of a test receipt sent over Bluetooth. Robolectric's
 * Bluetooth shadows supply an enabled adapter with one bonded device named "Impresora 58". A
 * background thread copies whatever the socket's shadow output sink receives into a buffer. The
 * test saves, reads the stored configuration through ConfigReciboRepositorio, picks the printer
 * and prints. It then searches the buffer for the name.
 */
package com.dalsavel.prestamo.ui.screens

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.ConfigReciboRepositorio
import com.dalsavel.prestamo.ui.screens.PantallaDePrueba.esperarTexto
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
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

@RunWith(RobolectricTestRunner::class)
class ConfigReciboScreenTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var db: BaseDatos
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Before fun antes() {
        db = PantallaDePrueba.base()
        PantallaDePrueba.sesion(db, rol = "ADMIN")
        compose.setContent { ConfigReciboScreen(onVolver = {}) }
    }

    @After fun despues() = PantallaDePrueba.cerrar(db)

    @Test fun guardaLosTextosEImprimeLaPruebaEnLaImpresoraEmparejada() {
        // La impresora emparejada: la sombra de Bluetooth de Robolectric, con la salida del socket.
        shadowOf(ctx).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adaptador = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adaptador).setEnabled(true)
        // getRemoteDevice only accepts an address in the colon-separated hex form shown here.
        val equipo = adaptador.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(equipo).setName("Impresora 58")
        shadowOf(adaptador).setBondedDevices(setOf(equipo))
        val socket = equipo.createRfcommSocketToServiceRecord(UUID.randomUUID())
        val recibido = ByteArrayOutputStream()
        // copyTo blocks until the stream ends. runCatching keeps a failing or closed stream from
        // crashing the thread, and the assertion below then decides the outcome.
        val lector = thread { runCatching { shadowOf(socket).outputStreamSink.copyTo(recibido) } }

        // The field already holds text, so it is replaced rather than appended to.
        compose.onNodeWithText("Nombre de la empresa").performScrollTo().performTextReplacement("Prestamos Ana")
        compose.onNodeWithText("Guardar").performScrollTo().performClick()
        compose.esperarTexto("Configuración guardada.")
        // first() takes the current value of the flow, after the screen confirmed the save.
        val guardada = runBlocking { ConfigReciboRepositorio(db.configuracionDao()).flujo().first() }
        assertEquals("Prestamos Ana", guardada.nombreEmpresa)

        compose.onNodeWithText("Buscar impresora térmica").performScrollTo().performClick()
        compose.onNodeWithText("Impresora 58").performScrollTo().performClick()
        compose.onNodeWithText("Imprimir recibo de prueba").performScrollTo().performClick()
        compose.esperarTexto("Prueba enviada")
        // The wait is at most 5 s. The check runs even if the reader is still blocked.
        lector.join(5_000)
        // ISO-8859-1 maps each byte to one character. The name can be found among the printer's
        // control bytes without decoding errors.
        assertTrue(String(recibido.toByteArray(), Charsets.ISO_8859_1).contains("Prestamos Ana"))
    }
}
