package com.dalsavel.prestamo.ui.screens

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.CapitalRepositorio
import com.dalsavel.prestamo.data.SaldoCapital
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Gestión de Capitales. Las operaciones van por CapitalRepositorio;
 * esta capa las lanza desde corrutinas y refresca los contadores.
 */
class CapitalesViewModel(app: Application) : AndroidViewModel(app) {

    private val db = BaseDatos.obtener(app)
    /**
     * The repository shares this db, so counts read here reflect its writes.
     */
    private val repo = CapitalRepositorio(db)

    /** Saldos en vivo: se recalculan cuando cambia algún capital o algún movimiento. */
    val saldos: StateFlow<List<SaldoCapital>?> =
        combine(db.capitalDao().todos(), db.capitalDao().contarMovimientos()) { _, _ -> }
            .mapLatest { repo.saldos() }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** Nº de préstamos sin capital. */
    var sinCapital by mutableStateOf(0); private set

    fun contarSinCapital() {
        // Runs in viewModelScope, so a pending count is cancelled when the ViewModel is cleared
        // and sinCapital keeps its previous value.
        viewModelScope.launch { sinCapital = db.capitalDao().prestamosSinCapital() }
    }

    /** Crea un capital; si no hay error, refresca el nº de préstamos sin capital. */
    fun crear(nombre: String, monto: Double, modo: String, asignar: Boolean, cartera: Double, listo: (String?) -> Unit) {
        viewModelScope.launch {
            val err = repo.crear(nombre, monto, modo, asignar, cartera)
            // Recount only after a successful create, since a failed one leaves loans unchanged.
            // The recount runs before listo so the callback already sees the new sinCapital.
            if (err == null) sinCapital = db.capitalDao().prestamosSinCapital()
            listo(err)
        }
    }

    fun movimiento(capitalId: Long, tipo: String, monto: Double, nota: String, listo: (String?) -> Unit) {
        // listo receives the repository's result unchanged: null on success, otherwise the error
        // text, as in crear.
        viewModelScope.launch { listo(repo.movimientoManual(capitalId, tipo, monto, nota)) }
    }

    /** Cambia el modo de un capital. */
    fun cambiarModo(capitalId: Long, modo: String) {
        viewModelScope.launch { repo.cambiarModo(capitalId, modo) }
    }

    fun editar(capitalId: Long, nombre: String, activo: Boolean, listo: (String?) -> Unit) {
        viewModelScope.launch { listo(repo.editar(capitalId, nombre, activo)) }
    }

    /** Declara la cartera de un capital. */
    fun declararCartera(capitalId: Long, monto: Double, listo: (String?) -> Unit) {
        viewModelScope.launch { listo(repo.declararCartera(capitalId, monto)) }
    }

    /** Elimina un capital. */
    suspend fun eliminar(capitalId: Long, destinoId: Long?, motivo: String): String? =
        repo.eliminar(capitalId, destinoId, motivo)

    /** Asigna retroactivamente los préstamos sin capital a esta posición → nº afectados. */
    fun asignar(capitalId: Long, listo: (Int) -> Unit) {
        viewModelScope.launch {
            val n = repo.asignarExistentes(capitalId)
            // Always recount, even when n is 0, and before listo so the caller reads the updated
            // value.
            sinCapital = db.capitalDao().prestamosSinCapital()
            listo(n)
        }
    }
}
