/*
 * Keeps the loan ids already reminded today in an observable list backed by SharedPreferences.
 * `cargar` must run before `recordado` reflects stored data, and it wipes the stored ids when the
 * saved day differs from today. `marcar` adds an id and rewrites the whole set under the current
 * day.
 */
package com.dalsavel.prestamo.ui.components

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import java.time.LocalDate

// Recordatorios ya usados en el día (persistidos)
object Recordados {
    private const val PREFS = "ipp_recordatorios"
    /**
     * ISO text of today's date, read again on each access so a running process sees the day
     * change.
     */
    private val hoy: String get() = LocalDate.now().toString()
    val lista = mutableStateListOf<Long>()
    /**
     * Makes later `cargar` calls in the same process no-ops.
     */
    private var cargado = false

    fun cargar(context: Context) {
        if (cargado) return
        cargado = true
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getString("dia", "") != hoy) {
            prefs.edit().clear().putString("dia", hoy).apply()  // nuevo día: limpia
        }
        lista.clear()
        // Stored entries that do not parse as Long are skipped.
        lista.addAll(prefs.getStringSet("ids", emptySet())!!.mapNotNull { it.toLongOrNull() })
    }

    /** ¿Ya se le recordó hoy a este préstamo? */
    fun recordado(prestamoId: Long): Boolean = prestamoId in lista

    fun marcar(context: Context, prestamoId: Long) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Drops yesterday's ids from memory; the write below then replaces the stored set with
        // today's ids only.
        if (prefs.getString("dia", "") != hoy) lista.clear()  // nuevo día: limpia
        if (prestamoId in lista) return
        lista.add(prestamoId)
        prefs.edit()
            .putString("dia", hoy)
            .putStringSet("ids", lista.map { it.toString() }.toSet())
            .apply()
    }
}
