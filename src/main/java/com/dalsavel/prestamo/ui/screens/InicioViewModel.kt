/*
 * Supplies the home screen with data from the local database: zones, the business name, pending
 * collections and clients without arrears. Both client lists follow the zone held in zonaSel, so
 * calling zona() switches both queries together. Payments go through PrestamoRepositorio in
 * viewModelScope, and arrears are refreshed once when the ViewModel is created.
 */
package com.dalsavel.prestamo.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.ClienteFila
import com.dalsavel.prestamo.data.CobroItem
import com.dalsavel.prestamo.data.ConfigReciboRepositorio
import com.dalsavel.prestamo.data.Cuota
import com.dalsavel.prestamo.data.PrestamoRepositorio
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.data.Zona
import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import java.time.LocalDate
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class InicioViewModel(app: Application) : AndroidViewModel(app) {

    private val db = BaseDatos.obtener(app)
    private val repo = PrestamoRepositorio(db)

    /** Último milisegundo del día actual. */
    private val finDelDia: Long =
        CalculadoraPrestamo.aMillis(LocalDate.now().plusDays(1)) - 1

    /**
     * WhileSubscribed(5000) keeps the query running for five seconds after the last collector
     * leaves, so a short gap such as a rotation does not restart it.
     */
    val zonas: StateFlow<List<Zona>> = db.zonaDao().zonas().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Emits an empty string until the configuration flow delivers its first value.
     */
    val negocio = ConfigReciboRepositorio(db.configuracionDao()).flujo()
        .map { it.nombreEmpresa }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    /** Filtro de zona seleccionado; null = sin zona elegida. */
    private val zonaSel = MutableStateFlow<Long?>(null)

    /**
     * flatMapLatest drops the previous zone's query whenever zonaSel changes, and finDelDia is
     * fixed at construction, so the cutoff stays on the creation day.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val cobros: StateFlow<List<CobroItem>> = zonaSel.flatMapLatest { z ->
        db.prestamoDao().cobrosPendientes(finDelDia, Sesion.zonaEfectiva(z))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Clientes sin atraso de la zona efectiva. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val sinAtraso: StateFlow<List<ClienteFila>> = zonaSel.flatMapLatest { z ->
        db.personaDao().clientesSinAtraso(Sesion.zonaEfectiva(z))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Actualiza los atrasos una vez al crear el ViewModel.
    init { viewModelScope.launch { repo.actualizarAtrasos() } }

    /** Cambia la zona seleccionada; null = sin zona elegida. */
    fun zona(id: Long?) { zonaSel.value = id }

    /**
     * Each call returns a new, uncached flow from the DAO.
     */
    fun cuotasDe(prestamoId: Long): Flow<List<Cuota>> = db.prestamoDao().cuotasDePrestamo(prestamoId)

    fun pagar(cuotaId: Long, monto: Double) {
        viewModelScope.launch { repo.registrarPago(cuotaId, monto) }
    }

    /** Registra el pago de varias cuotas a la vez. */
    fun pagarTodas(pagos: List<Pair<Long, Double>>) {
        // Payments run one after another in list order in a single coroutine, and an exception
        // stops the remaining ones.
        viewModelScope.launch { pagos.forEach { (id, monto) -> repo.registrarPago(id, monto) } }
    }
}
