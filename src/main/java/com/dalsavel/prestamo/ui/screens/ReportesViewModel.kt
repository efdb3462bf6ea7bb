/*
 * Holds the general report screen's state. cargar sets the period at once and fills reporte from
 * the repository when a coroutine finishes, starting on today's period.
 */
package com.dalsavel.prestamo.ui.screens

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.Periodo
import com.dalsavel.prestamo.data.Reporte
import com.dalsavel.prestamo.data.ReportesRepositorio
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReportesViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = ReportesRepositorio(BaseDatos.obtener(app))

    var periodo by mutableStateOf(Periodo.HOY); private set
    var reporte by mutableStateOf<Reporte?>(null); private set

    private var trabajo: Job? = null

    /**
     * Without an argument this reloads the current period, for example to refresh after data
     * changes.
     */
    fun cargar(p: Periodo = periodo) {
        periodo = p
        // Cancels any earlier load still running, so a slower old period can't replace the report
        // for the new one.
        trabajo?.cancel()
        trabajo = viewModelScope.launch { reporte = repo.generar(p) }
    }
}
