/*
 * Loads receipt data for the given loan ids into Compose state and signs it, reusing that
 * signature for both direct printing and the shared receipt image. Printing and image preparation
 * run in viewModelScope and report progress to the UI through mensaje. The imprimiendo and
 * preparando flags keep each path from starting twice. Calling cargar first lets firma be ready;
 * otherwise each action signs the receipt again.
 */
package com.dalsavel.prestamo.ui.components

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.ConfigRecibo
import com.dalsavel.prestamo.data.ConfigReciboRepositorio
import com.dalsavel.prestamo.data.DatosRecibo
import com.dalsavel.prestamo.data.PrestamoRepositorio
import com.dalsavel.prestamo.domain.FirmaRecibo
import com.dalsavel.prestamo.impresion.Impresora
import com.dalsavel.prestamo.impresion.ReciboBuilder
import com.dalsavel.prestamo.impresion.ReciboImagen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/** Carga el recibo de los préstamos indicados y expone la
 *  configuración, la imagen WhatsApp y la impresión directa. */
class ReciboViewModel(app: Application) : AndroidViewModel(app) {
    private val db = BaseDatos.obtener(app)
    private val repo = PrestamoRepositorio(db)

    /**
     * Starts from a default ConfigRecibo until the database flow emits, and keeps collecting for
     * five seconds after the last subscriber leaves.
     */
    val config: StateFlow<ConfigRecibo> = ConfigReciboRepositorio(db.configuracionDao()).flujo()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ConfigRecibo())
    var datos by mutableStateOf<DatosRecibo?>(null); private set
    var firma by mutableStateOf<String?>(null); private set
    var mensaje by mutableStateOf<String?>(null); private set
    var imprimiendo by mutableStateOf(false); private set
    var preparando by mutableStateOf(false); private set

    fun cargar(ids: List<Long>) {
        // datos is set before signing, so the screen can show the receipt while firma is still
        // null; a null datos leaves firma null as well.
        viewModelScope.launch { datos = repo.datosRecibo(ids); firma = datos?.let { firmaDe(it) } }
    }

    /**
     * Signing runs on the IO dispatcher, and any exception becomes a null signature instead of
     * failing the caller.
     */
    private suspend fun firmaDe(d: DatosRecibo) =
        try { withContext(Dispatchers.IO) { FirmaRecibo.firmar(d, db.llaveDao()) } } catch (e: Exception) { null }

    /** Impresión con un toque. Usa la impresora guardada y confirma por mensaje. */
    fun imprimir(c: ConfigRecibo, d: DatosRecibo) {
        viewModelScope.launch { imprimirAhora(c, d) }
    }

    /** Imprime AHORA y devuelve si salió bien. El indicador [imprimiendo] impide
     *  dobles clics. Si no hay impresora elegida avisa en vez de fallar en silencio. */
    private suspend fun imprimirAhora(c: ConfigRecibo, d: DatosRecibo): Boolean {
        // The flag is checked and then set with no suspension in between, so a second tap gets
        // false at once.
        if (imprimiendo) return false
        val mac = c.impresoraMac
        if (mac == null) { mensaje = "Aún no hay impresora. Configúrala en Ajustes > Recibo e impresora."; return false }
        imprimiendo = true
        return try {
            mensaje = "Imprimiendo…"
            // When cargar has not produced a signature yet, it signs now; that result is not
            // stored in firma.
            val bytes = ReciboBuilder.bytes(c, d, ReciboBuilder.cargarLogo(c), firma ?: firmaDe(d))
            Impresora.enviar(getApplication(), mac, bytes)
                .onSuccess { mensaje = "Recibo enviado a la impresora." }
                .onFailure { mensaje = "No se pudo imprimir: ${it.message ?: "revisa que esté encendida y cerca"}" }
                .isSuccess
        } finally { imprimiendo = false }
    }

    /** Prepara la imagen WhatsApp (fuera del hilo principal) y la manda según [porWhatsApp].
     *  Si [imprimirAntes] está marcado, imprime primero. */
    fun enviar(context: Context, c: ConfigRecibo, d: DatosRecibo, porWhatsApp: Boolean, imprimirAntes: Boolean = false) {
        if (preparando) return
        viewModelScope.launch {
            // The print result is ignored, so the image is built and sent whether printing
            // succeeded or not.
            if (imprimirAntes) imprimirAhora(c, d)
            preparando = true
            try {
                val archivo = withContext(Dispatchers.Default) {
                    // Rendering and saving happen on the Default dispatcher, and d.numero is
                    // passed to guardar with the rendered image.
                    ReciboImagen.guardar(getApplication(), ReciboImagen.crear(c, d, ReciboBuilder.cargarLogo(c), firma ?: firmaDe(d)), d.numero)
                }
                val caption = ReciboBuilder.mensajeWhatsApp(c, d)
                // With porWhatsApp true the file and caption go to d.telefono; otherwise the same
                // file and caption go through the generic share.
                if (porWhatsApp) enviarWhatsApp(context, archivo, caption, d.telefono)
                else compartirImagen(context, archivo, caption)
            } catch (e: Exception) { mensaje = "No se pudo preparar el recibo: ${e.message}" }
            finally { preparando = false }
        }
    }
}
