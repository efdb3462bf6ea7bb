/*
 * Holds the state of an audit-log screen. A period and a search text sit together in one flow, and
 * every change to it re-queries the DAO for that date window and text. flatMapLatest drops the
 * previous query. An integrity check runs on demand off the main thread and publishes its result
 * and a busy flag as Compose state.
 */
package com.dalsavel.prestamo.ui.screens

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalsavel.prestamo.data.Auditor
import com.dalsavel.prestamo.data.Auditoria
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.Periodo
import com.dalsavel.prestamo.data.ResultadoIntegridad
import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Bitácora de acciones + verificación de integridad. */
class AuditoriaViewModel(app: Application) : AndroidViewModel(app) {

    private val db = BaseDatos.obtener(app)

    /**
     * Compose copy of the chosen period for the UI. Only cambiarPeriodo changes it, and it changes
     * filtro in the same step, so the two stay equal.
     */
    var periodo by mutableStateOf(Periodo.SEMANA)
        private set

    /**
     * Holds the period and the raw search text. It starts with the same period as periodo.
     */
    private val filtro = MutableStateFlow(Periodo.SEMANA to "")

    /** Acciones filtradas por periodo de fechas y por texto. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val registros: StateFlow<List<Auditoria>> = filtro
        .flatMapLatest { (per, texto) ->
            val hoy = LocalDate.now()
            // Start date of the window, counted back from today. If today is the 15th, SEMANA
            // starts on the 9th (seven days including today) and MES starts on the 1st. The upper
            // bound is tomorrow's date.
            val desde = when (per) {
                Periodo.HOY -> hoy
                Periodo.SEMANA -> hoy.minusDays(6)
                Periodo.MES -> hoy.withDayOfMonth(1)
            }
            db.auditoriaDao().buscar(
                CalculadoraPrestamo.aMillis(desde),
                CalculadoraPrestamo.aMillis(hoy.plusDays(1)),
                // The DAO takes texto as the LIKE pattern as given: the search matches anywhere.
                texto.trim().let { if (it.isEmpty()) "" else "%$it%" },
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun cambiarPeriodo(p: Periodo) {
        periodo = p
        // Keeps the current search text and replaces only the period.
        filtro.value = p to filtro.value.second
    }

    fun buscar(t: String) {
        // Keeps the current period and replaces only the text. The text is trimmed and wrapped
        // later, inside the flow.
        filtro.value = filtro.value.first to t
    }

    var integridad by mutableStateOf<ResultadoIntegridad?>(null)
        private set
    var verificando by mutableStateOf(false)
        private set

    /** Verifica la integridad en un hilo de fondo y guarda el resultado. */
    fun verificar() {
        viewModelScope.launch {
            verificando = true
            // The check runs on Dispatchers.Default. verificando stays true until the result has
            // been assigned.
            integridad = withContext(Dispatchers.Default) { Auditor.verificar(db) }
            verificando = false
        }
    }
}
