/*
 * Loads per-collector rows for a chosen period from ComparativoRepositorio into Compose state and
 * derives a team total from them. cargar records the period, cancels any running load and starts a
 * new one. resumen is recomputed on every read by summing the current rows into one row.
 */
package com.dalsavel.prestamo.ui.screens

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.ComparativoRepositorio
import com.dalsavel.prestamo.data.FilaCobrador
import com.dalsavel.prestamo.data.Periodo
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ComparativoViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = ComparativoRepositorio(BaseDatos.obtener(app))

    var periodo by mutableStateOf(Periodo.MES)
        private set
    var filas by mutableStateOf<List<FilaCobrador>>(emptyList())
        private set
    private var carga: Job? = null

    /** Totales del equipo: las filas del período sumadas en una sola. */
    val resumen: FilaCobrador
        get() = FilaCobrador(
            0L, "Equipo", null, filas.sumOf { it.cobrado }, filas.sumOf { it.cuotasCobradas },
            filas.sumOf { it.clientesZona }, filas.sumOf { it.clientesAtrasados }, filas.sumOf { it.cierresRevision },
        )

    fun cargar(p: Periodo = periodo) {
        periodo = p
        // Without this cancel two loads could run at once, and the one finishing last would set
        // filas even if it belonged to an older period.
        carga?.cancel()
        carga = viewModelScope.launch {
            filas = repo.generar(p)
        }
    }
}
