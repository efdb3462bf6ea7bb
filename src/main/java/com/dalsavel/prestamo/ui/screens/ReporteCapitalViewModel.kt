/*
 * Holds the capital report screen's state: the chosen period, the optional capital, the report and
 * the names offered for picking a capital. Each cargar call first stores its arguments in that
 * state, then starts one coroutine that reads every capital, derives the name list and whether any
 * are deleted, and finally asks the repository for the report. The UI reads these properties and
 * changes them only through cargar.
 */
package com.dalsavel.prestamo.ui.screens

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.PeriodoCapital
import com.dalsavel.prestamo.data.ReporteCapital
import com.dalsavel.prestamo.data.ReporteCapitalRepositorio
import com.dalsavel.prestamo.data.eliminado
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Reporte de capital por periodo, de un capital en particular o de todos. */
class ReporteCapitalViewModel(app: Application) : AndroidViewModel(app) {
    private val db = BaseDatos.obtener(app)
    private val repo = ReporteCapitalRepositorio(db)

    var periodo by mutableStateOf(PeriodoCapital.MES); private set
    var capitalId by mutableStateOf<Long?>(null); private set
    var reporte by mutableStateOf<ReporteCapital?>(null); private set
    var nombres by mutableStateOf<List<Pair<Long, String>>>(emptyList()); private set
    var hayEliminados by mutableStateOf(false); private set
    var incluirEliminados by mutableStateOf(false); private set
    /**
     * The load in progress, kept so that the next cargar call can cancel it.
     */
    private var carga: Job? = null

    /**
     * The defaults are the current state, so cargar() with no arguments repeats the current query,
     * and cargar(p = x) changes only the period.
     */
    fun cargar(p: PeriodoCapital = periodo, c: Long? = capitalId, eliminados: Boolean = incluirEliminados) {
        periodo = p; capitalId = c; incluirEliminados = eliminados
        // Cancels an earlier load that is still running, so its results don't overwrite those of
        // this newer request.
        carga?.cancel()
        carga = viewModelScope.launch {
            val todos = db.capitalDao().lista()
            // Taken from the full list before filtering, so it stays true even while deleted
            // capitals are hidden.
            hayEliminados = todos.any { it.eliminado }
            // Los capitales eliminados solo se listan, marcados, si se piden.
            val visibles = if (eliminados) todos else todos.filter { !it.eliminado }
            // A deleted capital named "Caja" appears as "Caja (eliminado)". That only happens when
            // deleted capitals are included.
            nombres = visibles.map { it.id to (if (it.eliminado) "${it.nombre} (eliminado)" else it.nombre) }
            reporte = repo.generar(p, c, eliminados)
        }
    }
}
