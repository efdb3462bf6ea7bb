/*
 * Loads one credit by its id through CreditoRepositorio.calcular and exposes the result as Compose
 * state for a screen.
 */
package com.dalsavel.prestamo.ui.screens

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.CreditoCliente
import com.dalsavel.prestamo.data.CreditoRepositorio
import kotlinx.coroutines.launch

/**
 * Historial de UN crédito (por su id), reutilizando el cálculo de CreditoRepositorio.
 */
class HistorialCreditoViewModel(app: Application) : AndroidViewModel(app) {
    private val db = BaseDatos.obtener(app)
    var credito by mutableStateOf<CreditoCliente?>(null)
        private set
    var noExiste by mutableStateOf(false)
        private set

    fun cargar(id: Long) {
        viewModelScope.launch {
            val c = CreditoRepositorio.calcular(db, id)
            credito = c
            // A null result means the id was not found. Both values keep their earlier state until
            // the lookup finishes, and if cargar is called again, the lookup that finishes last
            // sets them.
            noExiste = (c == null)
        }
    }
}
