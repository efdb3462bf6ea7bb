package com.dalsavel.prestamo.ui.agente

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalsavel.prestamo.seguridad.ErrorServidor
import com.dalsavel.prestamo.seguridad.ModoAgente
import java.io.IOException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Estado de la app del agente: la foto leída del caché + acciones ida y vuelta. */
class AgenteViewModel(app: Application) : AndroidViewModel(app) {

    var datos by mutableStateOf(
        ModoAgente.guardado()?.let { runCatching { leer(it) }.getOrNull() }
    )
        private set
    var cargando by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    init {
        actualizar()
        // Cuando llegan datos frescos al caché, refrescar la pantalla sin esperar a entrar de nuevo.
        viewModelScope.launch {
            ModoAgente.actualizado.collect {
                // Values of zero or less are ignored.
                if (it <= 0L) return@collect
                val n = ModoAgente.guardado() ?: return@collect
                runCatching { leer(n) }.getOrNull()?.let { nuevos -> datos = nuevos }
            }
        }
    }

    fun actualizar() {
        // Skips a call while a refresh is already running, so two downloads never overlap.
        if (cargando) return
        viewModelScope.launch {
            cargando = true
            val mensaje = try {
                // Read before fetching, so the notices compare against the snapshot from before
                // this refresh.
                val anterior = ModoAgente.guardado()
                val nuevo = ModoAgente.datos()
                // If parsing throws, the shown data stays as it was and no notices are checked.
                datos = leer(nuevo)
                // Avisar de los cambios respecto a lo guardado antes.
                AvisosAgente.revisar(getApplication(), anterior, nuevo)
                null
            } catch (e: IOException) {
                "Sin conexión. Mostrando lo último que se descargó."
            } catch (e: ErrorServidor) {
                e.message
            } catch (e: Exception) {
                e.message ?: "No se pudo actualizar"
            } finally {
                // Reset on every path, otherwise one failure would block all later refreshes.
                cargando = false
            }
            // A successful refresh clears the previous error.
            error = mensaje
        }
    }

    /** Pide un plan para un cliente. null si se envió, mensaje si falló. */
    fun pedirPlan(clienteId: Long, planId: Long, notas: String, listo: (String?) -> Unit) {
        viewModelScope.launch {
            val mensaje = try {
                ModoAgente.solicitarPlan(JSONObject().put("cliente_id", clienteId).put("plan_id", planId).put("notas", notas))
                null
            } catch (e: IOException) {
                "Sin conexión. Inténtalo cuando tengas internet."
            } catch (e: Exception) {
                e.message ?: "No se pudo enviar"
            }
            // Only a successful send triggers a refresh. The callback runs once the refresh has
            // started, not when it finishes.
            if (mensaje == null) actualizar()
            listo(mensaje)
        }
    }

    fun solicitar(d: JSONObject, listo: (String?) -> Unit) {
        viewModelScope.launch {
            val mensaje = try {
                ModoAgente.enviarSolicitud(d)
                null
            } catch (e: IOException) {
                "Sin conexión. Inténtalo cuando tengas internet."
            } catch (e: Exception) {
                e.message ?: "No se pudo enviar"
            }
            if (mensaje == null) actualizar()
            listo(mensaje)
        }
    }

    /** Desvincula el celular y sale del modo agente. */
    fun desvincular() {
        // Notices and the service stop right away, before the unlink coroutine runs.
        AvisosAgente.cancelar(getApplication())
        ServicioAgente.detener(getApplication())
        viewModelScope.launch { ModoAgente.desvincular() }
    }
}
