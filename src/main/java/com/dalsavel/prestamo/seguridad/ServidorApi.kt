package com.dalsavel.prestamo.seguridad

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Cliente HTTP del servidor. Las llamadas son suspendidas y corren en el hilo de
// IO; las firmadas llevan `X-Firma` y una marca de tiempo corregida por el
// desfase servidor−local.
object ServidorApi {

    /** Versión de la app que se manda en la cabecera X-App.
     *  Vacía = no se envía. */
    @Volatile
    var versionApp: String = ""

    /** Dirección de la acción: a la dirección base (con o sin parámetros) se le
     *  agrega la acción con «&accion=» o «?accion=». */
    fun direccion(base: String, accion: String): String {
        val sep = if (base.contains("?")) "&" else "?"
        return base.trim() + sep + "accion=" + accion
    }

    internal fun sha256Hex(texto: String): String {
        val dig = MessageDigest.getInstance("SHA-256").digest(texto.toByteArray(Charsets.UTF_8))
        // "%02x" gives two lowercase hex digits per byte, so a SHA-256 digest becomes 64
        // characters.
        return dig.joinToString("") { "%02x".format(it) }
    }

    internal fun nonce(): String {
        val b = ByteArray(16)
        // 16 random bytes give a 32-character hex nonce, new on every call.
        SecureRandom().nextBytes(b)
        return b.joinToString("") { "%02x".format(it) }
    }

    /** Una petición al servidor. Mete la versión de la app en X-App y las
     *  cabeceras que pida el llamador. Devuelve la respuesta si fue 2xx con `ok`
     *  verdadero; en otro caso lanza [ErrorServidor] con lo que el servidor
     *  explicó (o el código HTTP). Se llama ya dentro de un hilo de IO. */
    internal fun enviar(base: String, accion: String, cuerpo: String, cabeceras: Map<String, String>): JSONObject {
        val conn = (URL(direccion(base, accion)).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = 15000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (versionApp.isNotEmpty()) setRequestProperty("X-App", versionApp)
            // Caller headers are set last, so a same-named header replaces X-App or Content-Type.
            cabeceras.forEach { (n, v) -> setRequestProperty(n, v) }
        }
        try {
            conn.outputStream.use { it.write(cuerpo.toByteArray(Charsets.UTF_8)) }
            val ok = conn.responseCode in 200..299
            // errorStream can be null. The text is then empty, parsing fails, and the generic
            // message with the HTTP code is used.
            val texto = (if (ok) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            val json = runCatching { JSONObject(texto) }.getOrNull()
            if (!ok || json == null || !json.optBoolean("ok")) {
                // A server `error` is used only when non-blank. The parsed JSON, if any, travels
                // with the exception.
                throw ErrorServidor(conn.responseCode, json?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: "Respuesta no válida del servidor (${conn.responseCode})", json)
            }
            return json
        } finally {
            // The connection is closed even when ErrorServidor is thrown.
            conn.disconnect()
        }
    }

    /** Lee el estado del servidor y devuelve su hora (epoch ms) — acción `estado`,
     *  sin firma, para medir el desfase. Suspendida. */
    suspend fun estado(base: String): Long = withContext(Dispatchers.IO) {
        // getLong throws if the reply lacks `servidor`.
        enviar(base, "estado", "{}", emptyMap()).getLong("servidor")
    }

    /** Hace una petición firmada: manda el cuerpo JSON con la cabecera de identidad
     *  [cabecera], la marca corregida `X-Ts`, el `X-Nonce`, la firma `X-Firma` sobre
     *  «ts \n nonce \n accion \n sha256(cuerpo)» y `X-URLS`. Devuelve el objeto de
     *  respuesta ya parseado. Suspendida. */
    suspend fun firmado(
        base: String, accion: String, datos: JSONObject,
        dispositivoId: Long, desfase: Long, urlsVer: Int = 0, cabecera: String = "X-Disp",
    ): JSONObject = withContext(Dispatchers.IO) {
        val cuerpo = datos.toString()
        // The timestamp is local time shifted by the server−local offset. For example, local 1000
        // ms with desfase 250 gives X-Ts 1250.
        val ts = System.currentTimeMillis() + desfase
        val no = nonce()
        // The signature covers the hash of exactly the string sent as the body, so `cuerpo` is
        // built once and reused for both the hash and the request.
        val mensaje = "$ts\n$no\n$accion\n${sha256Hex(cuerpo)}"
        enviar(base, accion, cuerpo, mapOf(
            cabecera to dispositivoId.toString(),
            "X-Ts" to ts.toString(),
            "X-Nonce" to no,
            "X-Firma" to LlavesDispositivo.firmar(mensaje),
            "X-URLS" to urlsVer.toString(),
        ))
    }
}
