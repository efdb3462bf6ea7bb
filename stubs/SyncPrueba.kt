/*
 * STAND-IN, not the real backend: the sync actions on the stand-in server (ServidorPrueba), kept in
 * this object's memory. `sync_subir` stores each uploaded change ({tabla, op, fila}) under the next
 * version with the phone that sent it (`X-Disp`) and answers {aceptados, rechazados}: a client
 * (personas, by cedula) or a user (usuarios, by usuario) held under another uuid is rejected with
 * that `uuid_existente`. `sync_bajar` gives the changes after `desde` that other phones sent
 * ({tabla, fila}, a deletion as fila {uuid, eliminado: 1}), `hasta` (the last version) and
 * `mas: false`. Signatures are not checked; licences are neither issued nor renewed here.
 */
package com.dalsavel.prestamo.stubs

import org.json.JSONArray
import org.json.JSONObject

object SyncPrueba {
    /** An uploaded change: its version, the phone that sent it, and {tabla, op, fila} as sent. */
    class Cambio(val version: Long, val disp: Long, val cambio: JSONObject) {
        val tabla: String get() = cambio.optString("tabla")
        val fila: JSONObject get() = cambio.getJSONObject("fila")
    }

    private val LLAVES = mapOf("personas" to "cedula", "usuarios" to "usuario")
    val cambios = mutableListOf<Cambio>()

    /** Starts the server, empties the memory and registers the sync actions. */
    fun registrar(): String {
        val base = ServidorPrueba.iniciar()
        synchronized(this) { cambios.clear() }
        ServidorPrueba.acciones["sync_subir"] = { disp, d -> subir(disp, d.optJSONArray("cambios") ?: JSONArray()) }
        ServidorPrueba.acciones["sync_bajar"] = { disp, d -> bajar(disp, d.optLong("desde")) }
        return base
    }

    /** Phone [disp]'s upload of [lista] (a test places another phone's change this way). */
    @Synchronized
    fun subir(disp: Long, lista: JSONArray): JSONObject {
        val rechazados = JSONArray()
        for (i in 0 until lista.length()) {
            val c = lista.getJSONObject(i)
            val existente = uuidExistente(c)
            if (existente != null) {
                rechazados.put(JSONObject().put("tabla", c.optString("tabla"))
                    .put("uuid", c.getJSONObject("fila").optString("uuid")).put("uuid_existente", existente))
            } else cambios += Cambio(cambios.size + 1L, disp, c)
        }
        return ok().put("aceptados", lista.length() - rechazados.length()).put("rechazados", rechazados)
    }

    @Synchronized
    private fun bajar(disp: Long, desde: Long): JSONObject {
        val lista = JSONArray()
        for (c in cambios) {
            if (c.version <= desde || c.disp == disp) continue
            val fila = JSONObject(c.fila.toString())
            if (c.cambio.optString("op") == "D") fila.put("eliminado", 1)
            lista.put(JSONObject().put("tabla", c.tabla).put("fila", fila))
        }
        return ok().put("cambios", lista).put("hasta", cambios.size.toLong()).put("mas", false)
    }

    /** The uuid under which the server already holds this client or user, if it is another one. */
    private fun uuidExistente(c: JSONObject): String? {
        val llave = LLAVES[c.optString("tabla")] ?: return null
        val fila = c.getJSONObject("fila")
        if (c.optString("op") == "D") return null
        // The last change of each uuid is what the server holds for it.
        return cambios.filter { it.tabla == c.optString("tabla") }.associateBy { it.fila.optString("uuid") }.values
            .firstOrNull { it.cambio.optString("op") != "D" && it.fila.optString(llave) == fila.optString(llave) &&
                it.fila.optString("uuid") != fila.optString("uuid") }?.fila?.optString("uuid")
    }

    private fun ok() = JSONObject().put("ok", true)
}
