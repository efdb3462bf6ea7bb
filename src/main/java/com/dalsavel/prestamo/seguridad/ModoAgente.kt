package com.dalsavel.prestamo.seguridad

import android.content.Context
import android.os.Build
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Modo **agente**: el teléfono se vincula a un servidor con un código de agente y desde
 * entonces le hace peticiones firmadas con la llave del dispositivo.
 */
object ModoAgente {

    /**
     * iniciar must run before any other member, or this property is read uninitialised.
     */
    private lateinit var app: Context
    private val prefs by lazy { app.getSharedPreferences("ipp_agente", Context.MODE_PRIVATE) }
    private const val K_DISP = "disp"
    // La URL ÚLTIMA QUE RESPONDIÓ va en `url`; las del código y del servidor, en `urls`.
    private const val K_URL = "url"
    private const val K_URLS = "urls"
    private const val K_CODIGO = "codigo"
    private const val K_NOMBRE = "nombre"
    private const val K_CACHE = "cache"
    private const val K_DESFASE = "desfase"

    /** Cabecera que se envía en las peticiones firmadas del agente. */
    private const val CABECERA = "X-Agente"

    private val _estado = MutableStateFlow<EstadoAgente>(EstadoAgente.NoVinculado)
    val estado: StateFlow<EstadoAgente> = _estado.asStateFlow()

    /** Último momento en que [datos] volvió del servidor. */
    private val _actualizado = MutableStateFlow(0L)
    val actualizado: StateFlow<Long> = _actualizado.asStateFlow()

    fun iniciar(context: Context) {
        app = context.applicationContext
        // Linked status depends only on whether `disp` is stored.
        _estado.value = if (prefs.contains(K_DISP)) {
            EstadoAgente.Activo(prefs.getString(K_CODIGO, "").orEmpty(), prefs.getString(K_NOMBRE, "").orEmpty())
        } else EstadoAgente.NoVinculado
    }

    /** Las direcciones conocidas, sin repetir: primero las guardadas en `urls`, luego la última que respondió. */
    private fun urls(): List<String> {
        // Unreadable stored JSON is treated as an empty list.
        val guardadas = runCatching { JSONArray(prefs.getString(K_URLS, "[]")) }.getOrDefault(JSONArray())
        val lista = (0 until guardadas.length()).map { guardadas.optString(it) }
        // También la última dirección que respondió.
        val unica = prefs.getString(K_URL, "").orEmpty()
        // distinct keeps the first occurrence. Blank entries, including failed optString reads,
        // are dropped.
        return (lista + unica).filter { it.isNotBlank() }.distinct()
    }

    /** Canjea el QR: el servidor emite un id de dispositivo para nuestra llave pública. */
    suspend fun vincular(c: CodigoIpp, nombreEquipo: String) {
        if (!c.esAgente) throw CodigoInvalido("Este código no es de agente.")
        LlavesDispositivo.asegurar()
        var desde: java.io.IOException? = null
        // Se prueba cada dirección del código, con el desfase de reloj de esa dirección.
        for (url in c.urls) try {
            val ahora = ServidorApi.estado(url)
            val desfase = ahora - System.currentTimeMillis()
            val body = JSONObject()
                .put("codigo", c.texto)
                .put("nombre", nombreEquipo.trim())
                .put("modelo", Build.MANUFACTURER + " " + Build.MODEL)
                .put("clave_publica", LlavesDispositivo.publicaB64())
            // The device id is 0 here because the server has not issued one yet.
            val res = ServidorApi.firmado(url, "agente_registrar", body, 0, desfase, cabecera = CABECERA)
            // Sólo se acepta un servidor cuya clave pública esté autorizada para esta app.
            val servidor = res.optString("servidor_publica")
            if (!CodigoIpp.servidorAutorizado(servidor)) throw ErrorServidor(0, "Este servidor no está autorizado para esta app.", null)
            val ag = res.getJSONObject("agente")
            // Clearing first drops the cache and every value from any previous link. The commit is
            // synchronous, so the stored data matches the state set just below.
            prefs.edit().clear()
                .putLong(K_DISP, res.getLong("dispositivo"))
                .putString(K_URL, url)
                .putString(K_URLS, JSONArray(c.urls).toString())
                .putString(K_CODIGO, ag.optString("codigo"))
                .putString(K_NOMBRE, ag.optString("nombre"))
                .putLong(K_DESFASE, desfase)
                .commit()
            _estado.value = EstadoAgente.Activo(ag.optString("codigo"), ag.optString("nombre"))
            return
        } catch (e: java.io.IOException) {
            desde = e
        }
        // An empty address list in the code ends here with a generic IOException.
        throw desde ?: java.io.IOException("Sin dirección del servidor")
    }

    /** Hace una petición firmada cualquiera al servidor. */
    suspend fun consultar(accion: String, body: JSONObject): JSONObject = firmado(accion, body)

    /** La última dirección del servidor que respondió, o null si no hay. */
    fun direccion(): String? = prefs.getString(K_URL, null)?.takeIf { it.isNotBlank() }

    /**
     * Pide algo firmado: exige que [disp] no esté vacío y reintenta una vez un 401 de RELOJ con
     * el desfase que el servidor mandó. Si el servidor responde que el vínculo está revocado o
     * la cuenta inactiva, el estado pasa a bloqueado.
     */
    private suspend fun firmado(call: String, body: JSONObject): JSONObject {
        val disp = prefs.getLong(K_DISP, 0)
        // Zero means not linked. This throws IllegalStateException, not IOException, so the
        // callers' network handling does not catch it.
        check(disp != 0L) { "Este teléfono no está vinculado como agente" }
        var red: java.io.IOException? = null
        // Por cada dirección conocida, reintentando con el reloj corregido cuando toca.
        var servidor: ErrorServidor? = null
        for (url in urls()) {
            // The offset is reread on every pass, so a correction made for one address also
            // applies to the next.
            val desfase = prefs.getLong(K_DESFASE, 0)
            // Respuestas del SERVIDOR (un 401, por ejemplo) no se reintentan en otras direcciones.
            try {
                val ok = ServidorApi.firmado(url, call, body, disp, desfase, cabecera = CABECERA)
                // The address is written only when it changes, so a normal call does not write.
                if (url != prefs.getString(K_URL, "")) prefs.edit().putString(K_URL, url).apply()
                return ok
            } catch (e: ErrorServidor) {
                val srv = e.json?.optLong("servidor", 0) ?: 0L
                // Only a 401 that carries the server's clock ("servidor" > 0) is retried. Any
                // other server answer stops the loop, because trying another address would get the
                // same answer.
                if (e.codigo != 401 || srv <= 0) {
                    servidor = e
                    break
                }
                // The new offset is the server time minus the local time. For example, server
                // 1_000_060_000 and phone 1_000_000_000 give +60_000 ms. It is saved, so later
                // calls and later addresses start from it.
                val nuevo = srv - System.currentTimeMillis()
                prefs.edit().putLong(K_DESFASE, nuevo).apply()
                try {
                    val ok = ServidorApi.firmado(url, call, body, disp, nuevo, cabecera = CABECERA)
                    if (url != prefs.getString(K_URL, "")) prefs.edit().putString(K_URL, url).apply()
                    return ok
                } catch (reintento: java.io.IOException) {
                    red = reintento
                } catch (reintento: ErrorServidor) {
                    servidor = reintento
                    break
                }
            } catch (e: java.io.IOException) {
                red = e
            }
        }
        // A server error outranks network errors. Only when no server answered is the last network
        // failure thrown.
        val lanzado = servidor ?: throw (red ?: IOException("Sin dirección del servidor"))
        lanzado.json?.let { j ->
            when {
                j.optBoolean("revocado") || j.optBoolean("no_registrado") -> {
                    // The clear removes `disp`, so every later signed call fails its check until
                    // the phone is linked again.
                    prefs.edit().clear().commit() // olvidar el vínculo muerto: hay que re-vincular con QR nuevo
                    _estado.value = EstadoAgente.Bloqueado("Este teléfono fue desvinculado. Pide un QR nuevo a tu distribuidor para volver a entrar.", true)
                }
                j.optBoolean("inactivo") ->
                    _estado.value = EstadoAgente.Bloqueado(lanzado.message ?: "Tu cuenta de agente está desactivada.", false)
            }
        }
        throw lanzado
    }

    /** Pide los datos al servidor y los deja guardados (para funcionar sin conexión). */
    suspend fun datos(): JSONObject {
        val res = firmado("agente_datos", JSONObject())
        // Si venían direcciones nuevas, se recuerdan: la siguiente vez se prueban todas.
        val arr = res.optJSONArray("urls")
        val ed = prefs.edit().putString(K_CACHE, res.toString())
        // A missing or empty list keeps the addresses already saved.
        if (arr != null && arr.length() > 0) ed.putString(K_URLS, arr.toString())
        res.optJSONObject("agente")?.let { ed.putString(K_NOMBRE, it.optString("nombre")) }
        ed.commit()
        _actualizado.value = System.currentTimeMillis() // la prueba: pedí los datos en ESTE momento
        // The code comes from storage and never from this response. Only the name may have
        // changed.
        _estado.value = EstadoAgente.Activo(prefs.getString(K_CODIGO, "").orEmpty(), prefs.getString(K_NOMBRE, "").orEmpty())
        return res
    }

    /** Lo último que guardó [datos], o null si no hay o no se puede leer. */
    fun guardado(): JSONObject? =
        prefs.getString(K_CACHE, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    suspend fun enviarSolicitud(body: JSONObject) { firmado("agente_solicitud", body) }
    suspend fun solicitarPlan(body: JSONObject) { firmado("agente_plan", body) }

    /**
     * Olvida quién es esta instalación. Avisa al servidor, pero NO depende de la respuesta:
     * los datos locales se limpian aunque el aviso falle.
     */
    suspend fun desvincular() {
        // Every failure, including a blocked state set by firmado, is ignored. limpiar then resets
        // the state to NoVinculado.
        runCatching { firmado("agente_desvincular", JSONObject()) }
        limpiar()
    }

    /** Lo mismo sin avisar al servidor. */
    fun limpiar() {
        prefs.edit().clear().commit()
        _estado.value = EstadoAgente.NoVinculado
    }
}
