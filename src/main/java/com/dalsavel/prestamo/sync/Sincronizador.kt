package com.dalsavel.prestamo.sync

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.CambioPendiente
import com.dalsavel.prestamo.seguridad.ErrorServidor
import com.dalsavel.prestamo.seguridad.EstadoLicencia
import com.dalsavel.prestamo.seguridad.Licencia
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sincronización de la base local con el servidor.
 *
 * Se vacía la cola_sync en lotes firmados y después se bajan los cambios de
 * otros dispositivos (mientras el servidor indique "mas") y se limpia de la
 * cola lo que generó su aplicación.
 */
object Sincronizador {
    private const val TAG = "Sincronizador"

    data class Estado(
        val enCurso: Boolean = false,
        val ultima: Long? = null,
        val error: String? = null,
        val rechazados: Int = 0,
        /** cambios bajados que aún no se pudieron aplicar. */
        val esperando: Int = 0,
        /** filas puestas en la cola por una subida completa; null si no hubo ninguna. */
        val preparados: Int? = null,
        /** diagnóstico de la última sincronización: en cola / enviados / aceptados / omitidos. */
        val enCola: Int = 0,
        val enviados: Int = 0,
        val aceptados: Int = 0,
        val omitidos: Int = 0,
    )

    private lateinit var app: Context
    private val prefs by lazy { app.getSharedPreferences("ipp_sync", Context.MODE_PRIVATE) }
    private val mutex = Mutex()
    // Alcance propio, independiente de la UI, para relanzar sincronizaciones.
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _estado = MutableStateFlow(Estado())
    val estado: StateFlow<Estado> = _estado.asStateFlow()

    private val _hayRed = MutableStateFlow(true)
    val hayRed: StateFlow<Boolean> = _hayRed.asStateFlow()

    @Volatile private var iniciado = false
    @Volatile private var repetir = false
    private const val LOTE = 500

    /** Arranca el observador de red y el trabajo en segundo plano. Idempotente. */
    fun iniciar(context: Context) {
        if (iniciado) return
        iniciado = true
        app = context.applicationContext
        _estado.value = Estado(
            ultima = prefs.getLong("ultima", 0).takeIf { it > 0 },
            esperando = leerPendientes().length(),
        )
        escucharRed()
        programarSegundoPlano()
    }

    /** Con red vuelve a sincronizar; sin red lo marca en [hayRed]. */
    private fun escucharRed() {
        // Without the service, no callback is registered and hayRed stays true.
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return
        _hayRed.value = cm.activeNetwork != null
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                _hayRed.value = true
                // Al volver la red se vacía la cola tras una breve espera.
                alcance.launch {
                    delay(1_500)
                    sincronizar()
                }
            }

            override fun onLost(network: Network) { _hayRed.value = false }
        })
    }

    /** Sincronización periódica en segundo plano (WorkManager). */
    private fun programarSegundoPlano() {
        val trabajo = PeriodicWorkRequest.Builder(TrabajoSincronizacion::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .build()
        // KEEP leaves an existing schedule untouched, so calling this again does not restart the
        // 15-minute period.
        WorkManager.getInstance(app).enqueueUniquePeriodicWork(
            "ipp_sync", ExistingPeriodicWorkPolicy.KEEP, trabajo
        )
    }

    /**
     * Sincronizador continuo: vigila la cola y sincroniza cuando entran
     * cambios (observador con debounce) y, mientras siga activo, también
     * cada 5 segundos como respaldo.
     */
    suspend fun mantenerSincronizado() {
        // Cancelling the caller stops both the collector and the 5-second loop.
        coroutineScope {
            launch { db().colaSyncDao().pendientes()
                .debounce(800)
                .collect { if (it > 0) sincronizar() } }
            while (isActive) {
                sincronizar()
                delay(5_000)
            }
        }
    }

    /** Instalación sin usuarios ni sincronizaciones previas. */
    suspend fun necesitaDescargaInicial(): Boolean = withContext(Dispatchers.IO) {
        // Only version 0 together with an empty usuarios table counts as a fresh install.
        prefs.getLong("version", 0) == 0L &&
            sdb().query("SELECT COUNT(*) FROM usuarios").use { c -> c.moveToFirst(); c.getInt(0) } == 0
    }

    private fun db() = BaseDatos.obtener(app)
    private fun sdb() = db().openHelper.writableDatabase

    /** Sincroniza de inmediato. Devuelve true si terminó sin error. */
    suspend fun sincronizar(): Boolean = withContext(Dispatchers.IO) {
        // Without an active licence, nothing is sent and the state is left as it is.
        if (Licencia.estado.value !is EstadoLicencia.Activa) return@withContext false
        // tryLock never waits. Overlapping callers get false at once, and any number of them
        // collapse into a single rerun through repetir.
        if (!mutex.tryLock()) {
            // Ya hay una sincronización en curso; volverá a correr al terminar.
            repetir = true
            // Si la otra terminó antes de ver la marca, esta corre ahora.
            if (!mutex.tryLock()) return@withContext false
            repetir = false
        }
        // The diagnostic counters restart on each run; subir() adds to them batch by batch.
        _estado.update { it.copy(enCurso = true, enCola = 0, enviados = 0, aceptados = 0, omitidos = 0) }
        try {
            subir()
            bajar()
            val ahora = System.currentTimeMillis()
            prefs.edit().putLong("ultima", ahora).apply()
            _estado.update { it.copy(ultima = ahora, error = null) }
            true
        } catch (e: ErrorServidor) {
            val body = e.json
            // Un motivo de licencia en la respuesta obliga a renovarla.
            if (body != null && (body.optBoolean("suscripcion") || body.optBoolean("inactivo") || body.optBoolean("revocado"))) {
                Licencia.renovar()
            }
            _estado.update { it.copy(error = e.message) }
            false
        } catch (e: IOException) {
            _estado.update { it.copy(error = "Sin conexión con el servidor") }
            false
        } catch (e: Exception) {
            Log.e(TAG, "Error al sincronizar", e)
            _estado.update { it.copy(error = e.message ?: "Error al sincronizar") }
            false
        } finally {
            _estado.update { it.copy(enCurso = false) }
            // The lock is released before the rerun is launched, so the relaunched call can take
            // it.
            mutex.unlock()
            if (repetir) {
                repetir = false
                alcance.launch { sincronizar() }
            }
        }
    }

    /** Vacía la cola en lotes, uno a la vez, hasta dejarla vacía (máximo 40 lotes). */
    private suspend fun subir() {
        val cola = db().colaSyncDao()
        // At most 40 × 500 = 20,000 queue rows per sync; the rest waits for the next run.
        repeat(40) {
            val lote = cola.lote(LOTE)
            if (lote.isEmpty()) return
            // Compactar: por fila solo importa el último estado; si el mismo
            // registro se editó varias veces, sale una vez.
            val compactados = LinkedHashMap<String, CambioPendiente>()
            for (c in lote) {
                // Configuration rows are queued with filaId 0, so they are keyed by uuid, which
                // holds the configuration key.
                val clave = if (c.tabla == "configuracion") "cfg:${c.uuid}" else "${c.tabla}:${c.filaId}"
                // Removing before putting moves the key to the end; a plain put on an existing key
                // would keep its first position, so the order would follow the first edit instead
                // of the last.
                compactados.remove(clave)
                compactados[clave] = c
            }
            // Caché de UUIDs por lote: las mismas referencias se repiten y no
            // hace falta re-leerlas para cada cambio.
            val uuidCache = HashMap<String, String>()
            val cambios = JSONArray()
            var omitidos = 0
            for (c in compactados.values) {
                val item = construir(c, uuidCache)
                if (item != null) cambios.put(item) else {
                    omitidos++
                    Log.w(TAG, "Omitido (no se pudo leer): ${c.tabla} id=${c.filaId} uuid=${c.uuid}")
                }
            }
            // Diagnóstico: qué se intentó subir y cuántos aceptó el servidor.
            var aceptados = 0
            if (cambios.length() > 0) {
                val r = Licencia.firmado("sync_subir", JSONObject().put("cambios", cambios))
                aceptados = r.optInt("aceptados")
                Log.i(TAG, "Enviados ${cambios.length()}, aceptados $aceptados, respuesta: $r")
                procesarRechazos(r.optJSONArray("rechazados"))
            }
            _estado.update { it.copy(enCola = it.enCola + lote.size, enviados = it.enviados + cambios.length(), aceptados = it.aceptados + aceptados, omitidos = it.omitidos + omitidos) }
            // The whole batch is confirmed, including entries dropped by compaction and omitted
            // rows, so those are never resent. If the signed call throws, nothing is confirmed and
            // the same batch is sent again on the next run.
            cola.confirmar(lote.last().id)
        }
    }

    /** Mensaje de un cambio; null si ya no existe en la base local. */
    private fun construir(c: CambioPendiente, uuidCache: HashMap<String, String>): JSONObject? {
        if (c.tabla == "configuracion") {
            val valor = sdb().query("SELECT valor FROM configuracion WHERE clave = ?", arrayOf(c.uuid))
                .use { if (it.moveToFirst()) it.getString(0) else null } ?: return null
            return JSONObject().put("tabla", "configuracion").put("op", "U")
                .put("fila", JSONObject().put("clave", c.uuid).put("valor", valor))
        }
        val t = EsquemaSync.porNombre[c.tabla] ?: return null
        if (c.operacion == "D") {
            // Borrado: basta el uuid.
            return JSONObject().put("tabla", t.nombre).put("op", "D")
                .put("fila", JSONObject().put("uuid", c.uuid))
        }
        val fila = filaParaServidor(t, c.filaId, uuidCache) ?: return null
        return JSONObject().put("tabla", t.nombre).put("op", "U").put("fila", fila)
    }

    /** Fila local en formato de red: uuid + columnas, referencias como uuid. */
    private fun filaParaServidor(t: TablaSync, id: Long, uuidCache: HashMap<String, String>): JSONObject? {
        return sdb().query("SELECT * FROM ${t.nombre} WHERE id = ?", arrayOf(id)).use { f ->
            if (!f.moveToFirst()) return null
            val out = JSONObject()
            out.put("uuid", f.getString(f.getColumnIndexOrThrow("uuid")))
            for (col in t.columnas) {
                val i = f.getColumnIndexOrThrow(col.local)
                // For a null cell, the reference lookup is skipped and the column is sent as an
                // explicit null.
                if (f.isNull(i)) { out.put(col.servidor, JSONObject.NULL); continue }
                when {
                    col.ref == "*entidad" -> {
                        // An entity type with no table sends null instead of failing the whole
                        // row.
                        val entidadTabla = EsquemaSync.ENTIDADES[f.getString(f.getColumnIndexOrThrow("entidad")) ?: ""]
                        out.put(col.servidor,
                            if (entidadTabla == null) JSONObject.NULL
                            else uuidDe(entidadTabla, f.getLong(i), uuidCache) ?: JSONObject.NULL)
                    }
                    col.ref != null -> out.put(col.servidor,
                        uuidDe(col.ref, f.getLong(i), uuidCache) ?: JSONObject.NULL)
                    col.tipo == Tipo.TEXTO -> out.put(col.servidor, f.getString(i))
                    col.tipo == Tipo.ENTERO -> out.put(col.servidor, f.getLong(i))
                    else -> out.put(col.servidor, f.getDouble(i))
                }
            }
            out
        }
    }

    private fun uuidDe(tabla: String, id: Long, uuidCache: HashMap<String, String>): String? =
        uuidCache.getOrPut("$tabla:$id") {
            sdb().query("SELECT uuid FROM $tabla WHERE id = ?", arrayOf(id))
                .use { if (it.moveToFirst()) it.getString(0) else null } ?: return null
        }

    private fun idDe(s: SupportSQLiteDatabase, tabla: String, uuid: String): Long? =
        s.query("SELECT id FROM $tabla WHERE uuid = ?", arrayOf(uuid))
            .use { if (it.moveToFirst()) it.getLong(0) else null }

    /**
     * Rechazos del servidor. En personas y usuarios, si el servidor ya tiene
     * otro uuid para el registro ("uuid_existente"), se adopta el suyo.
     * El resto solo se registra en el log.
     */
    private fun procesarRechazos(rechazados: JSONArray?) {
        if (rechazados == null || rechazados.length() == 0) return
        val s = sdb()
        var sinCaso = 0
        for (i in 0 until rechazados.length()) {
            val r = rechazados.getJSONObject(i)
            val tabla = r.optString("tabla")
            val uuidLocal = r.optString("uuid")
            val uuidServidor = r.optString("uuid_existente")
            // Only personas and usuarios rejections that carry the server's uuid can be resolved
            // here; every other rejection is only counted.
            if (uuidServidor.isEmpty() || (tabla != "personas" && tabla != "usuarios")) {
                sinCaso++
                Log.w(TAG, "Rechazado por el servidor: $r")
                continue
            }
            // If the local row no longer exists, there is nothing to re-key.
            val id = idDe(s, tabla, uuidLocal) ?: continue
            // Si el uuid del servidor ya existe en local, no se toca nada.
            if (idDe(s, tabla, uuidServidor) != null) continue
            s.execSQL("UPDATE $tabla SET uuid = ? WHERE id = ?", arrayOf(uuidServidor, id))
            if (tabla == "personas") {
                // Se reescriben los préstamos que apuntan a esta persona.
                s.execSQL("UPDATE prestamos SET uuid = uuid WHERE deudorId = ? OR garanteId = ?",
                    arrayOf(id, id))
            } else {
                // Igual con los préstamos y cierres que apuntan a este usuario.
                s.execSQL("UPDATE prestamos SET uuid = uuid WHERE creadoPor = ?", arrayOf(id))
                s.execSQL("UPDATE cierres SET uuid = uuid WHERE cobradorId = ? OR aprobadoPor = ?",
                    arrayOf(id, id))
            }
        }
        if (sinCaso > 0) {
            Log.w(TAG, "$sinCaso cambio(s) rechazado(s): revisar en el panel")
            _estado.update { it.copy(rechazados = it.rechazados + sinCaso) }
        }
    }

    /**
     * An unreadable saved list becomes empty, and those pending changes are lost.
     */
    private fun leerPendientes(): JSONArray =
        runCatching { JSONArray(prefs.getString("pendientes", "[]")) }.getOrDefault(JSONArray())

    /**
     * Pide los cambios remotos desde la última versión vista; mientras el
     * servidor indique "mas" sigue pidiendo, hasta 200 llamadas por
     * sincronización. Lo que aún no se puede aplicar queda pendiente en las
     * preferencias y se reintenta.
     */
    private suspend fun bajar() {
        var desde = prefs.getLong("version", 0)
        var pendientes = leerPendientes()
        var llamadas = 0
        // If the 200-call limit is reached, the loop ends without checking "reenviar_todo"; the
        // next sync continues from the saved version.
        while (llamadas < 200) {
            val r = Licencia.firmado("sync_bajar", JSONObject().put("desde", desde))
            val cambios = r.optJSONArray("cambios") ?: JSONArray()
            // New changes are appended after the ones still pending from earlier rounds.
            for (i in 0 until cambios.length()) pendientes.put(cambios.getJSONObject(i))
            pendientes = aplicarLote(pendientes)
            // A response without "hasta" throws, and sincronizar() reports it as a generic error.
            desde = r.getLong("hasta")
            // La cola pendiente se guarda junto con la versión.
            prefs.edit().putLong("version", desde).putString("pendientes", pendientes.toString()).commit()
            _estado.update { it.copy(esperando = pendientes.length()) }
            if (!r.optBoolean("mas")) {
                // El servidor pide reenviar todo: se vuelve a poblar la cola.
                if (r.optBoolean("reenviar_todo")) {
                    val preparados = prepararSubidaCompleta()
                    Log.i(TAG, "Reenvío pedido desde el panel: $preparados en la cola")
                    // This is set while the mutex is still held, so the finally block in
                    // sincronizar() launches the rerun.
                    repetir = true // sincronizar() vuelve a correr al terminar
                }
                return
            }
            llamadas++
        }
    }

    /**
     * Aplica lo recibido en orden de dependencia. Lo que no se pudo aplicar
     * se devuelve para reintentarlo; a los 20 intentos se descarta.
     */
    private fun aplicarLote(entrada: JSONArray): JSONArray {
        if (entrada.length() == 0) return entrada
        val orden = (0 until entrada.length()).map { entrada.getJSONObject(it) }
            .sortedBy { val n = EsquemaSync.ORDEN.indexOf(it.optString("tabla")); if (n < 0) 99 else n }
        val pendientes = JSONArray()
        val datos = db()
        datos.runInTransaction {
            val s = datos.openHelper.writableDatabase
            // Lo que se encole al aplicar (id mayor que el tope) se borra al
            // final: lo recibido no vuelve a subirse.
            val topeId = s.query("SELECT COALESCE(MAX(id), 0) FROM cola_sync")
                .use { it.moveToFirst(); it.getLong(0) }
            for (cambio in orden) {
                // Catching per change keeps one bad row from escaping runInTransaction, which
                // would roll back every change already applied in this batch.
                val hecho = try {
                    aplicar(s, cambio.getString("tabla"), cambio.getJSONObject("fila"))
                } catch (e: Exception) {
                    Log.w(TAG, "No se pudo aplicar $cambio", e)
                    false
                }
                if (!hecho) {
                    val intentos = cambio.optInt("intentos") + 1
                    // put() stores the counter on the change itself, so it travels with it in the
                    // saved pending list. It is kept after failures 1 to 19 and dropped on the
                    // 20th.
                    if (intentos < 20) pendientes.put(cambio.put("intentos", intentos))
                    else Log.e(TAG, "Descartado tras 20 intentos: $cambio")
                }
            }
            // This runs inside the same transaction as the applied changes, so if the transaction
            // rolls back, the rows it enqueued are not removed either.
            s.execSQL("DELETE FROM cola_sync WHERE id > ?", arrayOf(topeId))
        }
        return pendientes
    }

    /**
     * Sube todo el contenido local: puebla la cola para que la siguiente
     * [sincronizar] reenvíe en lotes cada fila de cada tabla.
     * No toca la versión de descarga.
     */
    suspend fun prepararSubidaCompleta(): Int = withContext(Dispatchers.IO) {
        val datos = db()
        datos.runInTransaction {
            val s = datos.openHelper.writableDatabase
            val ahora = System.currentTimeMillis()
            for (t in EsquemaSync.TABLAS) {
                s.execSQL(
                    "INSERT INTO cola_sync (tabla, filaId, uuid, operacion, fecha) " +
                    "SELECT '${t.nombre}', id, uuid, 'U', $ahora FROM ${t.nombre}"
                )
            }
            s.execSQL(
                "INSERT INTO cola_sync (tabla, filaId, uuid, operacion, fecha) " +
                "SELECT 'configuracion', 0, clave, 'U', $ahora FROM configuracion"
            )
        }
        // The count covers the whole queue, including entries that were already there before these
        // inserts.
        val total = sdb().query("SELECT COUNT(*) FROM cola_sync").use { it.moveToFirst(); it.getInt(0) }
        Log.i(TAG, "Subida completa: $total en la cola")
        _estado.update { it.copy(preparados = total) }
        total
    }

    /** Aplica un cambio remoto. false = reintentar luego. */
    private fun aplicar(s: SupportSQLiteDatabase, tabla: String, fila: JSONObject): Boolean {
        if (tabla == "configuracion") {
            s.execSQL("INSERT OR REPLACE INTO configuracion (clave, valor) VALUES (?, ?)",
                arrayOf(fila.getString("clave"), fila.optString("valor")))
            return true
        }
        // Returning true drops the change for good instead of retrying it.
        val t = EsquemaSync.porNombre[tabla] ?: return true // tabla desconocida: se ignora
        if (!t.bajar) return true
        val uuid = fila.getString("uuid")
        val idLocal = idDe(s, tabla, uuid)
        if (fila.optInt("eliminado") == 1) {
            // Borrado remoto: se borra lo local si existe.
            if (idLocal != null) {
                try {
                    // A failed delete returns false, so it is retried later.
                    s.delete(tabla, "id = ?", arrayOf(idLocal))
                } catch (e: Exception) {
                    Log.w(TAG, "No se pudo borrar $tabla $uuid", e)
                    return false
                }
            }
            return true
        }
        val v = ContentValues()
        v.put("uuid", uuid)
        for (col in t.columnas) {
            val celda = fila.opt(col.servidor)
            if (celda == null || celda == JSONObject.NULL) { v.putNull(col.local); continue }
            when {
                col.ref != null -> {
                    // Returning false keeps the change for a later round; sorting by ORDEN lets
                    // most references arrive earlier in the same batch.
                    val id = idDe(s, col.ref, celda.toString()) ?: return false // la referencia aún no está
                    v.put(col.local, id)
                }
                col.tipo == Tipo.TEXTO -> v.put(col.local, celda.toString())
                // Los números pueden llegar como Number o como texto; los
                // enteros se truncan a Long.
                col.tipo == Tipo.ENTERO -> v.put(col.local,
                    if (celda is Number) celda.toLong() else celda.toString().toDouble().toLong())
                else -> v.put(col.local,
                    if (celda is Number) celda.toDouble() else celda.toString().toDouble())
            }
        }
        // Sin uuid local, se busca por la clave natural para no duplicar el registro.
        val idFinal: Long? = idLocal ?: t.llaveNatural?.let { llave ->
            val col = t.columnas.first { it.local == llave }
            s.query("SELECT id FROM $tabla WHERE $llave = ?",
                arrayOf(fila.optString(col.servidor))).use { c -> if (c.moveToFirst()) c.getLong(0) else null }
        }
        if (idFinal != null) {
            s.update(tabla, SQLiteDatabase.CONFLICT_ABORT, v, "id = ?", arrayOf(idFinal))
        } else {
            s.insert(tabla, SQLiteDatabase.CONFLICT_ABORT, v)
        }
        return true
    }
}
