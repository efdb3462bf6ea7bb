package com.dalsavel.prestamo.ui.screens

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.CierreCaja
import com.dalsavel.prestamo.data.CierreFila
import com.dalsavel.prestamo.data.CierreRepositorio
import com.dalsavel.prestamo.data.Sesion
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Cierre de caja. */
class CierreViewModel(app: Application) : AndroidViewModel(app) {

    private val db = BaseDatos.obtener(app)
    private val repo = CierreRepositorio(db)

    /** Inicio del periodo en curso. */
    var inicio by mutableStateOf<Long?>(null)
        private set

    /** Reporte recién generado (para mostrar al terminar el cierre). */
    var resultado by mutableStateOf<CierreCaja?>(null)
        private set

    fun cargar() {
        // Without a logged-in user, nothing is loaded.
        val id = Sesion.actual?.id ?: return
        viewModelScope.launch {
            inicio = repo.estadoActual(id).inicio
        }
    }

    /**
     * Cierra la caja con el monto contado.
     * El nuevo inicio es la fecha del fin: el siguiente cierre parte de ahí.
     */
    fun cerrar(contado: Double) {
        val id = Sesion.actual?.id ?: return
        viewModelScope.launch {
            val caja = repo.cerrar(id, contado)
            resultado = caja
            // Taken from the returned closure, so the next period starts where this one ended
            // without another load.
            inicio = caja.fin
        }
    }

    /** Limpia el resultado y recarga el inicio del periodo. */
    fun reiniciar() {
        // Cleared first so the finished report stops showing while the start is reloaded.
        resultado = null
        cargar()
    }

    /** Registros de cierre esperando revisión. */
    val pendientes: StateFlow<List<CierreFila>> = db.cierreDao().pendientesRevision()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Historial de registros de cierre. */
    val historial: StateFlow<List<CierreFila>> = db.cierreDao().historial()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** El usuario actual aprueba el registro. */
    fun aprobar(id: Long) {
        // The approver recorded is the logged-in user. With no session, the call does nothing.
        val admin = Sesion.actual?.id ?: return
        viewModelScope.launch { repo.aprobar(id, admin) }
    }
}
