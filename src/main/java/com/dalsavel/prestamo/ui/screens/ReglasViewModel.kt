package com.dalsavel.prestamo.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalsavel.prestamo.data.Auditor
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.Reglas
import com.dalsavel.prestamo.data.ReglasRepositorio
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Editor de reglas del negocio. Lee/escribe la configuración: porcentaje de renovación,
 * descuento por pago total y tolerancia del cierre. Cada cambio queda en la Auditoría.
 */
class ReglasViewModel(app: Application) : AndroidViewModel(app) {

    private val db = BaseDatos.obtener(app)
    private val repo = ReglasRepositorio(db.configuracionDao())

    /** Reglas actuales (se actualiza sola al guardar). */
    val reglas: StateFlow<Reglas> = repo.flujo()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), Reglas())

    fun guardar(r: Reglas, alListo: () -> Unit) {
        viewModelScope.launch {
            repo.guardar(r)
            // The audit entry is written only after repo.guardar returns; if saving throws,
            // neither the audit nor alListo runs.
            Auditor.registrar(
                db, "REGLAS",
                "Cambió las reglas: renovar desde ${r.minPagadoParaRenovar}% pagado, " +
                    "descuento ${r.descuentoPagoTotal}%, tolerancia ${Auditor.dinero(r.toleranciaCierre)}"
            )
            // Runs after both writes, on viewModelScope's main dispatcher, so UI work is allowed
            // here.
            alListo()
        }
    }
}
