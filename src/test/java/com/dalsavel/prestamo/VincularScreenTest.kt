/*
 * Drives the linking screen from the app's navigation root with no license, using the in-memory
 * key provider and the local test server. Each test opens the advanced options to set a server
 * URL, or pastes a code, and then polls for the expected message. The setup order matters: the
 * provider is installed, then Licencia is started, and only then is the UI composed.
 */
package com.dalsavel.prestamo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dalsavel.prestamo.seguridad.EstadoLicencia
import com.dalsavel.prestamo.seguridad.Licencia
import com.dalsavel.prestamo.stubs.ServidorPrueba
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.barcode.internal.BarcodeRegistrar
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** La pantalla de vincular, desde la raíz de la app sin licencia, contra el servidor de prueba. */
@RunWith(RobolectricTestRunner::class)
class VincularScreenTest {
    /**
     * A plain compose rule with no activity; content is set in the setup method.
     */
    @get:Rule val compose = createComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Before fun sinVincular() {
        // Key operations in this sandbox then resolve to AlmacenLlavesPrueba's in-memory provider.
        AlmacenLlavesPrueba.instalar()
        Licencia.iniciar(ctx)
        // With no license, the root opens on the linking screen, which every test starts from.
        compose.setContent { PrestamoNavegacion() }
    }

    /**
     * Polls until the text appears and throws after 15 s, since the server round trip finishes off
     * the UI clock.
     */
    private fun esperarTexto(texto: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The URL field only appears once the advanced options are expanded, and that toggle may lie
     * below the visible part of the scrolling content.
     */
    private fun avanzadas(url: String) {
        compose.onNodeWithText("Opciones avanzadas").performScrollTo().performClick()
        compose.onNodeWithText("URL del servidor").performTextReplacement(url)
    }

    @Test fun verificarServidorLoEncuentra() {
        avanzadas(ServidorPrueba.iniciar())
        compose.onNodeWithText("Verificar servidor").performScrollTo().performClick()
        esperarTexto("Conexión correcta con el servidor.")
    }

    @Test fun direccionVaciaOInalcanzable() {
        avanzadas("")
        // An empty URL leaves the verify button disabled.
        compose.onNodeWithText("Verificar servidor").assertIsNotEnabled()
        // Binding port 0 gets a free port, and use closes it at once, so nothing listens there and
        // the connection is refused.
        val cerrado = ServerSocket(0).use { it.localPort }
        compose.onNodeWithText("URL del servidor").performTextReplacement("http://127.0.0.1:$cerrado/api")
        compose.onNodeWithText("Verificar servidor").performScrollTo().performClick()
        esperarTexto("No se pudo conectar con el servidor. Revisa que tengas internet e inténtalo de nuevo.")
    }

    @Test fun vincularConClaveLoRechazaElServidor() {
        avanzadas(ServidorPrueba.iniciar())
        compose.onNodeWithText("Código").performTextReplacement("cli01")
        compose.onNodeWithText("Clave").performTextReplacement("secreta")
        compose.onNodeWithText("Vincular equipo").performScrollTo().performClick()
        esperarTexto(ServidorPrueba.RECHAZO)
        // A rejected link leaves the license unlinked and the linking screen in place.
        assertEquals(EstadoLicencia.NoVinculado, Licencia.estado.value)
        compose.onNodeWithText("Vincular este equipo").assertExists()
    }

    @Test fun codigoPegadoQueNoAbre() {
        // On a device the merged manifest registers ML Kit's components; here the test does.
        MlKitContext.initializeIfNeeded(ctx, listOf(CommonComponentRegistrar(), VisionCommonRegistrar(), BarcodeRegistrar()))
        compose.onNodeWithText("Escanear código").performClick()
        // getSystemService may return null.
        ctx.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("código", "IPP1." + "A".repeat(60)))
        compose.onNodeWithText("Pegar código").performClick()
        esperarTexto("Código no válido o alterado. Pide uno nuevo a tu distribuidor.")
    }
}
