package com.dalsavel.prestamo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * STAND-IN, not the real backend: a small HTTP server on 127.0.0.1 for the tests and the start
 * command. It answers the app's one endpoint, `POST <base>?accion=<name>` with JSON both ways,
 * `{"ok": true, ...}` or `{"ok": false, "error": "..."}`. `estado` gives the server's clock; every
 * licence or registration action always refuses. Other actions are added to [acciones] where a job
 * that runs here reaches them.
 */
object ServidorPrueba {
    /** Licence and registration actions: always refused. */
    private val REGISTRO = setOf("registrar", "licencia", "canjear", "desvincular", "agente_registrar")
    const val RECHAZO = "Servidor de prueba: no emite ni renueva licencias"

    /** Business actions: name → answer for the asking phone's id (`X-Disp`) and the request's JSON body. */
    val acciones = ConcurrentHashMap<String, (Long, JSONObject) -> JSONObject>()
    /** Other paths (for example files): path → bytes. */
    val archivos = ConcurrentHashMap<String, ByteArray>()
    /** Requests received, by action (tests count them). */
    val recibidas = ConcurrentHashMap<String, Int>()

    private var servidor: HttpServer? = null

    /** Starts once on a free port of 127.0.0.1; gives the backend's base address. */
    @Synchronized
    fun iniciar(): String {
        val s = servidor ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/") { ex -> atender(ex) }
            it.start()
            servidor = it
        }
        return "http://127.0.0.1:${s.address.port}/api"
    }

    /** Address of [ruta] on this server. */
    fun direccion(ruta: String): String = iniciar().removeSuffix("/api") + ruta

    private fun atender(ex: HttpExchange) = ex.use {
        val ruta = ex.requestURI.path
        val archivo = archivos[ruta]
        if (archivo != null) return responder(ex, 200, archivo)
        val accion = ex.requestURI.query.orEmpty().split("&")
            .firstOrNull { it.startsWith("accion=") }?.removePrefix("accion=")
        val cuerpo = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val datos = runCatching { JSONObject(cuerpo) }.getOrElse { JSONObject() }
        accion?.let { recibidas.merge(it, 1, Int::plus) }
        val respuesta = when {
            ex.requestMethod != "POST" || ruta != "/api" || accion == null -> error("Ruta desconocida")
            accion == "estado" -> JSONObject().put("ok", true).put("servidor", System.currentTimeMillis())
            accion in REGISTRO -> error(RECHAZO)
            else -> acciones[accion]?.invoke(ex.requestHeaders.getFirst("X-Disp")?.toLongOrNull() ?: 0L, datos)
                ?: error("Acción desconocida: $accion")
        }
        responder(ex, if (respuesta.optBoolean("ok")) 200 else 400, respuesta.toString().toByteArray())
    }

    private fun error(mensaje: String) = JSONObject().put("ok", false).put("error", mensaje)

    private fun responder(ex: HttpExchange, codigo: Int, cuerpo: ByteArray) {
        ex.sendResponseHeaders(codigo, cuerpo.size.toLong())
        ex.responseBody.use { it.write(cuerpo) }
    }
}
