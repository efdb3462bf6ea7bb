package com.dalsavel.prestamo.ui.screens

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.PeriodoRend
import com.dalsavel.prestamo.data.Rendimiento
import com.dalsavel.prestamo.data.RendimientoRepositorio
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Rendimiento del negocio para el rango elegido. Solo calcula y muestra (no escribe datos). */
class RendimientoViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = RendimientoRepositorio(BaseDatos.obtener(app))

    var periodo: PeriodoRend by mutableStateOf(PeriodoRend.MES)
        private set
    /**
     * Null until the first load finishes.
     */
    var datos: Rendimiento? by mutableStateOf(null)
        private set
    var cargando by mutableStateOf(false)
        private set

    private var trabajo: Job? = null

    init {
        // Loads the current month at creation, so data appears without user action.
        elegir(PeriodoRend.MES)
    }

    /** Aplica un atajo de rango ya calculado y recarga. */
    fun elegir(p: PeriodoRend) {
        if (p == PeriodoRend.RANGO) return // el rango propio entra por rangoPropio()
        val (d, h) = repo.rango(p)
        periodo = p
        cargar(d, h)
    }

    /** Carga un rango de fechas propio. */
    fun rangoPropio(desde: LocalDate, hasta: LocalDate) {
        // periodo changes at once; datos keeps the previous result until generar returns.
        periodo = PeriodoRend.RANGO
        cargar(desde, hasta)
    }

    private fun cargar(desde: LocalDate, hasta: LocalDate) {
        // Any earlier load still running is cancelled, so only the latest call decides datos and
        // cargando.
        trabajo?.cancel()
        trabajo = viewModelScope.launch {
            cargando = true
            datos = repo.generar(desde, hasta)
            cargando = false
        }
    }
}
