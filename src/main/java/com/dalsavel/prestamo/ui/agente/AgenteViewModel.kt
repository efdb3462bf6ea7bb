/*
 * Holds the agent screen's state as Compose state. It first shows the cached JSON, then refreshes
 * from the server on creation and re-reads the cache whenever ModoAgente.actualizado emits a
 * positive value. The send actions run in viewModelScope, turn exceptions into user-facing
 * messages, refresh on success and report back through a callback. `leer` turns the agent JSON
 * into DatosAgente, filling in defaults for missing fields.
 */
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

    /**
     * The first value comes from the cache. An empty cache or a parse failure leaves datos null
     * instead of failing construction.
     */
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
                // Values of zero or below are ignored. If the cached JSON fails to parse, the
                // previous datos stays on screen.
                if (it <= 0L) return@collect
                val n = ModoAgente.guardado() ?: return@collect
                runCatching { leer(n) }.getOrNull()?.let { nuevos -> datos = nuevos }
            }
        }
    }

    fun actualizar() {
        // While cargando is true, further calls return at once, so refreshes don't overlap.
        if (cargando) return
        viewModelScope.launch {
            cargando = true
            val mensaje = try {
                // The cached snapshot is captured before the fetch so that AvisosAgente compares
                // the previous state with the new response.
                val anterior = ModoAgente.guardado()
                val nuevo = ModoAgente.datos()
                // If parsing throws, the generic Exception branch turns it into a message and
                // AvisosAgente is not called.
                datos = leer(nuevo)
                // Avisar de los cambios respecto a lo guardado antes.
                AvisosAgente.revisar(getApplication(), anterior, nuevo)
                null
            } catch (e: IOException) {
                "Sin conexión. Mostrando lo último que se descargó."
            } catch (e: ErrorServidor) {
                // The server's own message is shown as is. If it is null, any earlier error is
                // cleared.
                e.message
            } catch (e: Exception) {
                e.message ?: "No se pudo actualizar"
            } finally {
                // Runs on every outcome, so the loading flag can't stay stuck after a failure.
                cargando = false
            }
            // Success yields null here, which clears a message left by an earlier failed refresh.
            error = mensaje
        }
    }

    /** Pide un plan para un cliente. null si se envió, mensaje si falló. */
    fun pedirPlan(clienteId: Long, planId: Long, notas: String, listo: (String?) -> Unit) {
        viewModelScope.launch {
            val mensaje = try {
                // Sends a body such as {"cliente_id":5,"plan_id":2,"notas":"..."}.
                ModoAgente.solicitarPlan(JSONObject().put("cliente_id", clienteId).put("plan_id", planId).put("notas", notas))
                null
            } catch (e: IOException) {
                "Sin conexión. Inténtalo cuando tengas internet."
            } catch (e: Exception) {
                e.message ?: "No se pudo enviar"
            }
            // actualizar starts its own coroutine, so listo is called without waiting for the
            // refreshed data.
            if (mensaje == null) actualizar()
            listo(mensaje)
        }
    }

    /**
     * The JSON d is passed to ModoAgente.enviarSolicitud unchanged. Success and failure are
     * handled the same way as in pedirPlan.
     */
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
        // Notifications and the service are stopped right away. The unlink call runs in a
        // coroutine that is not awaited.
        AvisosAgente.cancelar(getApplication())
        ServicioAgente.detener(getApplication())
        viewModelScope.launch { ModoAgente.desvincular() }
    }
}

/** Lee la respuesta de `agente_datos` (o lo guardado en caché) como [DatosAgente]. */
internal fun leer(j: JSONObject): DatosAgente {
    val ag = j.optJSONObject("agente") ?: JSONObject()
    val saldo = j.optJSONObject("saldo") ?: JSONObject()
    // org.json's optString gives "null" for a JSON null: those fields read as null.
    fun JSONObject.texto(k: String): String? = optString(k).takeIf { has(k) && !isNull(k) && it.isNotBlank() }
    fun <T> lista(k: String, f: (JSONObject) -> T): List<T> {
        val a = j.optJSONArray(k) ?: return emptyList()
        // getJSONObject throws on a non-object entry, which fails the whole parse. The callers
        // above wrap leer in runCatching or catch.
        return (0 until a.length()).map { f(a.getJSONObject(it)) }
    }
    // Missing numbers default to 0 or 0.0. precio and precio_mensual become null when the key is
    // absent or JSON null, because org.json's isNull covers both cases. tipo defaults to "NUEVO",
    // and actualizado falls back to the device clock when "servidor" is missing.
    return DatosAgente(
        codigo = ag.optString("codigo"),
        nombre = ag.optString("nombre"),
        porcentaje = ag.optDouble("porcentaje", 0.0),
        ganado = saldo.optDouble("ganado", 0.0),
        pagado = saldo.optDouble("pagado", 0.0),
        pendiente = saldo.optDouble("pendiente", 0.0),
        clientes = lista("clientes") { c ->
            AgCliente(
                id = c.optLong("id"), codigo = c.optString("codigo"), negocio = c.optString("negocio"),
                responsable = c.optString("responsable"), telefono = c.texto("telefono"),
                estado = c.optString("estado"), estadoTexto = c.optString("estado_texto"),
                demo = c.optBoolean("demo"), pagadoHasta = c.optLong("pagado_hasta"),
                graciaHasta = c.optLong("gracia_hasta"), desde = c.optLong("desde"),
                precio = if (c.isNull("precio")) null else c.optDouble("precio"),
                dejado = c.optDouble("dejado", 0.0),
                plan = c.texto("plan"), planPendiente = c.optBoolean("plan_pendiente"),
            )
        },
        comisiones = lista("comisiones") { c ->
            AgComision(
                id = c.optLong("id"), clienteId = c.optLong("cliente_id"), codigo = c.texto("codigo"),
                negocio = c.texto("negocio"), momento = c.optLong("momento"), concepto = c.optString("concepto"),
                base = c.optDouble("base", 0.0), porcentaje = c.optDouble("porcentaje", 0.0),
                monto = c.optDouble("monto", 0.0), estado = c.optString("estado"),
            )
        },
        pagos = lista("pagos") { p ->
            AgPago(p.optLong("momento"), p.optDouble("monto", 0.0), p.optString("metodo"), p.texto("referencia"), p.texto("nota"))
        },
        solicitudes = lista("solicitudes") { s ->
            AgSolicitud(
                id = s.optLong("id"), negocio = s.optString("negocio"), responsable = s.optString("responsable"),
                telefono = s.texto("telefono"), meses = s.optInt("meses"), estado = s.optString("estado"),
                motivo = s.texto("motivo"), creado = s.optLong("creado"), cliente = s.texto("cliente"),
                clave = s.texto("clave"), qr = s.texto("qr"), tipo = s.optString("tipo", "NUEVO"), plan = s.texto("plan"),
            )
        },
        actualizado = j.optLong("servidor", System.currentTimeMillis()),
        planes = lista("planes") { p ->
            AgPlan(
                p.optLong("id"), p.optString("nombre"), p.texto("descripcion"), p.optInt("meses"),
                p.optDouble("precio", 0.0), if (p.isNull("precio_mensual")) null else p.optDouble("precio_mensual"),
                p.optInt("telefonos"), p.optInt("admins"),
            )
        },
    )
}
