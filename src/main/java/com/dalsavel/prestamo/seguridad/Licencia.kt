package com.dalsavel.prestamo.seguridad

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.Sesion
import java.io.IOException
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object Licencia {

    /**
     * Ten minutes (600,000 ms) of clock drift is tolerated before a backwards clock blocks the
     * licence.
     */
    private const val TOLERANCIA_RELOJ = 10 * 60 * 1000L

    private lateinit var app: Context
    /**
     * Holds the sealed link record and the sealed address list. Clearing it drops both.
     */
    private val prefs by lazy { app.getSharedPreferences("ipp_licencia", Context.MODE_PRIVATE) }
    // Datos del negocio pertenecen a UN cliente. Si cambia, se borran antes de usar nada.
    private val prefsDatos by lazy { app.getSharedPreferences("ipp_datos_locales", Context.MODE_PRIVATE) }

    private val _estado = MutableStateFlow<EstadoLicencia>(EstadoLicencia.Cargando)
    val estado: StateFlow<EstadoLicencia> = _estado.asStateFlow()

    private val _ultimaVerificacion = MutableStateFlow<Long?>(null)
    val ultimaVerificacion: StateFlow<Long?> = _ultimaVerificacion.asStateFlow()

    /** Guarda el contexto de la aplicación y calcula el estado de la licencia. */
    fun iniciar(context: Context) {
        app = context.applicationContext
        // This runs only until an owner is recorded, and only records one when the stored licence
        // names a non-blank client.
        if (!prefsDatos.contains("cliente")) {
            // Migración: quien ya tenía licencia guardada es dueño de los datos que ya tiene en este equipo.
            clienteVinculado()?.takeIf { it.isNotBlank() }
                ?.let { prefsDatos.edit().putString("cliente", it).apply() }
        }
        evaluar()
    }

    /** Borra los datos locales si pertenecen a otro cliente y anota al nuevo dueño. */
    private suspend fun prepararDatosPara(cliente: String) = withContext(Dispatchers.IO) {
        val anterior = prefsDatos.getString("cliente", null)
        val sync = app.getSharedPreferences("ipp_sync", Context.MODE_PRIVATE)
        val db = BaseDatos.obtener(app)

        // Hay datos locales si ya se sincronizó alguna vez o si las tablas tienen registros.
        val yaTieneHistoria = sync.getLong("version", 0L) > 0L
        // The count query is skipped once a sync version exists. Either signal alone is enough to
        // treat local data as present.
        val hayDatos = yaTieneHistoria ||
            db.openHelper.readableDatabase
                .query("SELECT (SELECT COUNT(*) FROM usuarios) + (SELECT COUNT(*) FROM personas)")
                .use { it.moveToFirst() && it.getLong(0) > 0L }

        // Data is wiped when the owner changes and there is a previous owner or data of unknown
        // owner. An empty device being linked for the first time keeps nothing.
        if (anterior != cliente && (anterior != null || hayDatos)) {
            db.clearAllTables()
            db.openHelper.writableDatabase.execSQL("DELETE FROM cola_sync")
            // The commits are synchronous, so the wipe and the new owner are on disk before the
            // link record is written.
            sync.edit().clear().commit()
        }
        prefsDatos.edit().putString("cliente", cliente).commit()
    }

    private fun leer(): Datos? {
        // The presence of the device id key is what marks the device as linked. Other keys default
        // when missing.
        if (!prefs.contains(K_DISP)) return null
        return Datos(
            url = prefs.getString(K_URL, "") ?: "",
            disp = prefs.getLong(K_DISP, 0L),
            servidorPub = prefs.getString(K_PUB, "") ?: "",
            lic = prefs.getString(K_LIC, "") ?: "",
            firma = prefs.getString(K_FIRMA, "") ?: "",
            ultimoServidor = prefs.getLong(K_SERVIDOR, 0L),
            elapsed = prefs.getLong(K_ELAPSED, 0L),
            boot = prefs.getInt(K_BOOT, -1),
            maxVisto = prefs.getLong(K_MAX, 0L),
            desfase = prefs.getLong(K_DESFASE, 0L),
            revocado = prefs.getBoolean(K_REVOCADO, false)
        )
    }

    /**
     * Every field goes in, in this fixed order, joined by "|". Changing the list or order makes
     * existing records fail the integrity check.
     */
    private fun huellaDatos(d: Datos): String =
        LlavesDispositivo.hmac(
            listOf(
                d.url, d.disp, d.servidorPub, d.lic, d.firma,
                d.ultimoServidor, d.elapsed, d.boot, d.maxVisto, d.desfase, d.revocado
            ).joinToString("|")
        )

    /** Los datos locales tienen que conservar la huella sellada con la llave del equipo. */
    private fun integra(d: Datos): Boolean =
        prefs.getString(K_HMAC, "") == huellaDatos(d)

    /**
     * The seal is written in the same edit as the fields, so the pair is committed together.
     */
    private fun escribir(d: Datos) {
        prefs.edit()
            .putString(K_URL, d.url)
            .putLong(K_DISP, d.disp)
            .putString(K_PUB, d.servidorPub)
            .putString(K_LIC, d.lic)
            .putString(K_FIRMA, d.firma)
            .putLong(K_SERVIDOR, d.ultimoServidor)
            .putLong(K_ELAPSED, d.elapsed)
            .putInt(K_BOOT, d.boot)
            .putLong(K_MAX, d.maxVisto)
            .putLong(K_DESFASE, d.desfase)
            .putBoolean(K_REVOCADO, d.revocado)
            .putString(K_HMAC, huellaDatos(d))
            .commit()
    }

    // ==========================================================================
    // Lista de direcciones del servidor. Se guarda aparte junto con su versión,
    // autenticada con una llave de este equipo.
    // ==========================================================================

    private fun urlsGuardadas(): Pair<List<String>, Int> {
        val raw = prefs.getString(K_URLS, null) ?: return emptyList<String>() to 0
        val ver = prefs.getInt(K_URLS_VER, 0)
        // Version and raw JSON are sealed together. A mismatch is treated as no list at version 0.
        if (prefs.getString(K_URLS_HMAC, "") != LlavesDispositivo.hmac("urls|$ver|$raw")) {
            return emptyList<String>() to 0
        }
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList<String>() to 0
        val lista = (0 until arr.length()).map { arr.getString(it) }.filter { it.isNotBlank() }
        return lista to ver
    }

    private fun guardarUrls(urls: List<String>, ver: Int) {
        if (urls.isEmpty()) return
        val raw = JSONArray(urls).toString()
        prefs.edit()
            .putString(K_URLS, raw)
            .putInt(K_URLS_VER, ver)
            .putString(K_URLS_HMAC, LlavesDispositivo.hmac("urls|$ver|$raw"))
            .commit()
    }

    /** El servidor firma su lista en la misma licencia; así viaja con la licencia ya autenticada. */
    private fun aprenderUrls(lic: JSONObject?) {
        val arr = lic?.optJSONArray("urls") ?: return
        val urls = (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
        val ver = lic.optInt("urls_ver")
        // The list is kept only if it is non-empty and its version is equal or newer. A missing
        // "urls_ver" reads as 0.
        if (urls.isNotEmpty() && ver >= urlsGuardadas().second) guardarUrls(urls, ver)
    }

    /** Primero las guardadas, luego la última que funcionó. Deduplicado, conserva el orden. */
    private fun direcciones(d: Datos): List<String> =
        (urlsGuardadas().first + d.url).filter { it.isNotBlank() }.distinct()

    /** Prueba cada dirección del servidor hasta que una responda; devuelve esa dirección y su respuesta. */
    private suspend fun <T> conRespaldo(urls: List<String>, llama: suspend (String) -> T): Pair<String, T> {
        var ultimo: IOException? = null
        for (u in urls) {
            try {
                // Only an IOException moves on to the next address. Any other exception leaves at
                // once.
                return u to llama(u)
            } catch (e: IOException) {
                ultimo = e
            }
        }
        // An empty list fails with its own message, since there is no previous error to rethrow.
        throw ultimo ?: IOException("No hay dirección del servidor")
    }

    /** Cambia solo la dirección guardada, si los datos siguen íntegros. */
    private fun recordarUrl(url: String) {
        val d = leer() ?: return
        // A record that fails its seal is never rewritten, so tampering is not re-sealed.
        if (d.url != url && integra(d)) escribir(d.copy(url = url))
    }

    private fun borrarVinculo() {
        prefs.edit().clear().commit()
    }

    /**
     * Returns -1 when the setting is unavailable.
     */
    private fun bootCount(): Int = Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT, -1)

    private fun licenciaValida(
        servidorPub: String,
        lic: String,
        firma: String
    ): JSONObject? = try {
        // Bad Base64, a bad key, a bad signature or bad JSON all end in null.
        val llave = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(servidorPub)))
        val licBytes = Base64.getDecoder().decode(lic)
        val sig = Signature.getInstance("SHA256withECDSA").apply { initVerify(llave); update(licBytes) }
        if (sig.verify(Base64.getDecoder().decode(firma))) JSONObject(String(licBytes, Charsets.UTF_8)) else null
    } catch (e: Exception) { null }

    private fun conLicencia(base: Datos, lic: String, firma: String): Datos? {
        val l = licenciaValida(base.servidorPub, lic, firma) ?: return null
        // "servidor" is required here. getLong throws when it is missing.
        val servidor = l.getLong("servidor")
        // All time anchors are reset to this response. For example, server 1,000,000 and local
        // 990,000 give a desfase of 10,000.
        return base.copy(
            lic = lic,
            firma = firma,
            ultimoServidor = servidor,
            elapsed = SystemClock.elapsedRealtime(),
            boot = bootCount(),
            maxVisto = servidor,
            desfase = servidor - System.currentTimeMillis(),
            revocado = false
        )
    }

    fun evaluar(): EstadoLicencia {
        val resultado = calcular()
        // The session is closed only on a transition away from Activa, not on every non-active
        // result.
        if (resultado !is EstadoLicencia.Activa && _estado.value is EstadoLicencia.Activa) Sesion.cerrar()
        _estado.value = resultado
        return resultado
    }

    private fun calcular(): EstadoLicencia {
        val d = leer() ?: return EstadoLicencia.NoVinculado
        // Integrity and revocation are checked before the signature. The licence must name this
        // disp and this device key.
        if (!integra(d)) return EstadoLicencia.Bloqueada(Motivo.ALTERADA, d.disp)
        if (d.revocado) return EstadoLicencia.Bloqueada(Motivo.REVOCADO, d.disp)
        val l = licenciaValida(d.servidorPub, d.lic, d.firma) ?: return EstadoLicencia.Bloqueada(Motivo.ALTERADA, d.disp)
        if (l.optLong("disp") != d.disp || l.optString("key") != LlavesDispositivo.keyId()) {
            return EstadoLicencia.Bloqueada(Motivo.ALTERADA, d.disp)
        }
        // Tiempo confiable por dos vías. Con el mismo arranque, los contadores monotónicos del kernel
        // siguen andando aunque alguien mueva la hora del sistema. Sin ese respaldo se usan el desfase
        // medido contra el servidor y la hora más alta jamás vista.
        val reloj = System.currentTimeMillis() + d.desfase
        val ahora = SystemClock.elapsedRealtime()
        // ahora >= elapsed catches a reboot even when both boot counts read -1.
        val mismoArranque = bootCount() == d.boot && ahora >= d.elapsed
        // For example, ultimoServidor 1,000,000, elapsed 5,000 and ahora 65,000 give a trusted
        // time of 1,060,000.
        val confiable = if (mismoArranque) d.ultimoServidor + (ahora - d.elapsed) else maxOf(reloj, d.maxVisto)
        // A clock more than the tolerance below the highest time ever seen means it was moved
        // back.
        if (reloj < d.maxVisto - TOLERANCIA_RELOJ) return EstadoLicencia.Bloqueada(Motivo.RELOJ, d.disp)
        if (mismoArranque && reloj < confiable - TOLERANCIA_RELOJ) return EstadoLicencia.Bloqueada(Motivo.RELOJ, d.disp)
        // maxVisto only moves forward and is persisted, so a later rollback is still caught across
        // reboots.
        val ahoraConf = maxOf(confiable, reloj, d.maxVisto)
        if (ahoraConf > d.maxVisto) escribir(d.copy(maxVisto = ahoraConf))

        if (!l.optBoolean("activo", false)) return EstadoLicencia.Bloqueada(Motivo.DESACTIVADO, d.disp)
        // The offline window counts from the last server time. A missing "offline" is 0, which
        // blocks as soon as that time passes.
        val hasta = d.ultimoServidor + l.optLong("offline")
        if (ahoraConf > hasta) return EstadoLicencia.Bloqueada(Motivo.SIN_CONEXION, d.disp)
        // "gracia_hasta" falls back to "vence". If both are missing the value is 0 and the licence
        // is blocked.
        val gracia = l.optLong("gracia_hasta", l.optLong("vence"))
        if (ahoraConf > gracia) {
            val motivo = if (l.optBoolean("demo")) Motivo.DEMO_TERMINADA else Motivo.SUSCRIPCION
            return EstadoLicencia.Bloqueada(motivo, d.disp)
        }

        // This divides remaining offline time by 3,600,000 ms. For example, 7,200,000 ms left
        // gives 2.
        val diasGracia = (hasta - ahoraConf) / 3_600_000L
        return EstadoLicencia.Activa(
            horasSinConexionRestantes = diasGracia,
            ahoraServidor = ahoraConf,
            pagadoHasta = l.optLong("pagado_hasta", gracia),
            graciaHasta = gracia,
            negocio = l.optString("negocio"),
            cliente = l.optString("cliente"),
            responsable = l.optString("responsable"),
            equipo = l.optString("equipo"),
            usados = l.optInt("usados"),
            limite = l.optInt("limite"),
            renovacionAuto = l.optBoolean("renovacion_auto"),
            demo = l.optBoolean("demo"),
            limiteAdmins = l.optInt("limite_admins", 1).coerceAtLeast(1),
            superUsuario = l.optBoolean("super_usuario", true)
        )
    }

    suspend fun renovar() {
        // With no link stored there is nothing to renew, so the state is only recomputed.
        val previo = leer() ?: run {
            evaluar()
            return
        }
        try {
            val ver = urlsGuardadas().second
            val (url, r) = conRespaldo(direcciones(previo)) { u ->
                val tiempo = ServidorApi.estado(u) - System.currentTimeMillis()
                ServidorApi.firmado(u, "licencia", JSONObject(), previo.disp, tiempo, ver)
            }
            val actualizada = previo.copy(url = url)
            // A licence with a bad signature is ignored without changing the record, but the check
            // time is still updated.
            conLicencia(actualizada, r.getString("licencia"), r.getString("firma"))?.let {
                escribir(it); aprenderUrls(licenciaValida(it.servidorPub, it.lic, it.firma))
            }
            _ultimaVerificacion.value = System.currentTimeMillis()
        } catch (e: ErrorServidor) {
            _ultimaVerificacion.value = System.currentTimeMillis()
            val j = e.json
            // Revocation is sealed into the record. "no_registrado" drops the whole link.
            if (j != null && j.optBoolean("revocado")) escribir(previo.copy(revocado = true))
            else if (j != null && j.optBoolean("no_registrado")) borrarVinculo()
        } catch (e: Exception) {
            // Otros fallos (red, respuesta inválida): solo se vuelve a evaluar lo guardado.
        }
        evaluar()
    }

    /** Última dirección que respondió. */
    fun direccionServidor(): String? = leer()?.url
    fun idDispositivo(): Long? = leer()?.disp

    suspend fun desvincular() {
        val d = leer() ?: return
        // If every address fails, the exception propagates and the link is kept.
        conRespaldo(direcciones(d)) { u ->
            val tiempo = ServidorApi.estado(u)
            ServidorApi.firmado(u, "desvincular", JSONObject(), d.disp, tiempo - System.currentTimeMillis())
        }
        borrarVinculo()
        evaluar()
    }

    // ---- Llamadas firmadas para otras partes de la app ----

    suspend fun firmado(accion: String, datos: JSONObject): JSONObject {
        val d = leer() ?: throw IllegalStateException("Este equipo no está vinculado")
        val expectedVer = urlsGuardadas().second
        val (url, r) = conRespaldo(direcciones(d)) { u ->
            try {
                // This uses the stored desfase. The 401 retry's offset is not saved.
                ServidorApi.firmado(u, accion, datos, d.disp, d.desfase, expectedVer)
            } catch (e: ErrorServidor) {
                // Si el servidor rechaza con 401 e informa su hora, se reintenta una sola vez con esa hora.
                val nuevo = e.json?.optLong("servidor", 0L) ?: 0L
                if (e.codigo == 401 && nuevo > 0L) {
                    ServidorApi.firmado(u, accion, datos, d.disp, nuevo - System.currentTimeMillis(), expectedVer)
                } else throw e
            }
        }
        recordarUrl(url)
        return r
    }

    // ---- Vinculación inicial ----

    /** Comprueba que la dirección conteste como servidor y devuelve su hora. */
    suspend fun probar(url: String): Long = ServidorApi.estado(url.trim())

    suspend fun vincular(urlServidor: String, codigoCliente: String, clave: String, nombre: String): ResultadoVinculo =
        registrar(
            urlServidor.trim(),
            JSONObject()
                .put("codigo_cliente", codigoCliente.trim().uppercase())
                .put("clave", clave.trim()),
            nombre
        )

    /** Vincula con un código .IPP (activacion). */
    suspend fun vincularConCodigo(c: CodigoIpp, nombre: String): ResultadoVinculo {
        if (!c.esActivacion) throw CodigoInvalido("Este código no es de activación.")
        // Se registra en la primera dirección del código que responda.
        val (url, _) = conRespaldo(c.urls) { ServidorApi.estado(it) }
        val res = registrar(url, JSONObject().put("codigo", c.texto), nombre)
        // Tras registrar se guarda la lista completa de direcciones del código.
        guardarUrls(c.urls, c.urlsVer)
        return res
    }

    private suspend fun registrar(
        urlServidor: String,
        extra: JSONObject,
        nombre: String
    ): ResultadoVinculo {
        // The device key must exist before its public part is sent.
        LlavesDispositivo.asegurar()
        val tiempo = ServidorApi.estado(urlServidor) - System.currentTimeMillis()
        val datos = extra
            .put("nombre", nombre.trim())
            .put("modelo", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("clave_publica", LlavesDispositivo.publicaB64())

        // disp is 0 because the server has not assigned one yet.
        val r = ServidorApi.firmado(urlServidor, "registrar", datos, 0L, tiempo)
        val servidorPub = r.getString("servidor_publica")
        // Solo se aceptan servidores autorizados para esta app.
        if (!CodigoIpp.servidorAutorizado(servidorPub)) {
            throw ErrorServidor(0, "Este servidor no está autorizado para esta app.", null)
        }
        // The zero time anchors and the empty licence are replaced by conLicencia.
        val base = Datos(urlServidor, r.getLong("dispositivo"), servidorPub, "", "", 0, 0, 0, 0, 0, false)
        val d = conLicencia(base, r.getString("licencia"), r.getString("firma"))
            ?: throw ErrorServidor(0, "La licencia recibida no tiene una firma válida", null)
        // The client is uppercased to match clienteVinculado and the code comparisons.
        val cliente = licenciaValida(d.servidorPub, d.lic, d.firma)?.optString("cliente")?.uppercase().orEmpty()
        if (cliente.isBlank()) throw ErrorServidor(0, "La licencia no indica el cliente", null)
        // Los datos locales se preparan para el cliente antes de escribir el vínculo.
        prepararDatosPara(cliente)
        escribir(d)
        aprenderUrls(licenciaValida(d.servidorPub, d.lic, d.firma)) // la lista llegó firmada en la licencia
        _ultimaVerificacion.value = System.currentTimeMillis()
        evaluar()
        return ResultadoVinculo(
            dispositivoId = d.disp,
            negocio = r.optString("negocio"),
            usados = r.optInt("usados"),
            limite = r.optInt("limite")
        )
    }

    // ---- Códigos firmados (.IPP) ----

    /** Cliente dueño de ESTA activación, o null si el equipo aún no tiene una. */
    private fun clienteVinculado(): String? {
        val d = leer() ?: return null
        return licenciaValida(d.servidorPub, d.lic, d.firma)?.optString("cliente")?.uppercase()
    }

    private fun exigirMismoCliente(c: CodigoIpp) {
        val mio = clienteVinculado() ?: throw CodigoInvalido("Este equipo todavía no está activado.")
        if (mio != c.cliente) throw CodigoInvalido("Este código es de otro cliente.")
    }

    /**
     * Recuperación o cambio de dirección. Solo vale para el mismo cliente y no cambia el dueño de los
     * datos locales.
     */
    suspend fun aplicarDireccion(c: CodigoIpp) {
        if (!c.esDireccion) throw CodigoInvalido("Este código no es de dirección.")
        exigirMismoCliente(c)
        // The stored list version never goes down.
        guardarUrls(c.urls, maxOf(c.urlsVer, urlsGuardadas().second))
        // This takes effect only on an intact record. renovar then tries the new list.
        recordarUrl(c.urls.first())
        renovar()
    }

    /**
     * Canjea un código de desbloqueo en el servidor y devuelve el usuario que el servidor confirmó.
     */
    suspend fun canjearDesbloqueo(c: CodigoIpp): String {
        if (!c.esDesbloqueo) throw CodigoInvalido("Este código no es de desbloqueo.")
        exigirMismoCliente(c)
        val r = firmado("canjear", JSONObject().put("codigo", c.texto))
        val uuid = r.optString("usuario_uuid")
        // The server must return the same user the code names, and it must not be blank.
        if (uuid.isBlank() || uuid != c.usuarioUuid) {
            throw CodigoInvalido("El servidor no confirmó el usuario.")
        }
        return uuid
    }

    /** Cuántas administradoras permite esta licencia (1 si no está activa). */
    val limiteAdmins: Int
        get() = (estado.value as? EstadoLicencia.Activa)?.limiteAdmins ?: 1

    /** Si las usuarias tipo super admin se habilitan en esta licencia. */
    val permiteSuperUsuario: Boolean
        get() = (estado.value as? EstadoLicencia.Activa)?.superUsuario ?: true

    private const val K_URL = "url"
    private const val K_DISP = "disp"
    private const val K_PUB = "servidor_pub"
    private const val K_LIC = "lic"
    private const val K_FIRMA = "firma"
    private const val K_SERVIDOR = "ultimo_servidor"
    private const val K_ELAPSED = "elapsed"
    private const val K_BOOT = "boot"
    private const val K_MAX = "max_visto"
    private const val K_DESFASE = "desfase"
    private const val K_HMAC = "hmac"
    private const val K_REVOCADO = "revocado"
    private const val K_URLS = "urls"
    private const val K_URLS_VER = "urls_ver"
    private const val K_URLS_HMAC = "urls_hmac"
    private const val K_CLIENTE_DATOS = "cliente"

    private data class Datos(
        val url: String,
        val disp: Long,
        val servidorPub: String,
        val lic: String,
        val firma: String,
        val ultimoServidor: Long,
        val elapsed: Long,
        val boot: Int,
        val maxVisto: Long,
        val desfase: Long,
        val revocado: Boolean
    )
}
