/*
 * Exposes a client list for a picker, filtered by the text passed to `buscar`. Each new text
 * cancels the previous DAO query through flatMapLatest and starts a new one for the session's
 * effective zone. The result is a StateFlow that starts as an empty list and keeps querying for 5
 * seconds after the last collector leaves.
 */
package com.dalsavel.prestamo.ui.components

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.ClienteFila
import com.dalsavel.prestamo.data.PersonaDao
import com.dalsavel.prestamo.data.Sesion
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn

class SelectorClienteViewModel(app: Application) : AndroidViewModel(app) {
    private val dao: PersonaDao = BaseDatos.obtener(app).personaDao()
    /**
     * Starts empty, so the first query runs with empty search text.
     */
    private val texto = MutableStateFlow("")
    val clientes: StateFlow<List<ClienteFila>> = texto.flatMapLatest {
        dao.clientes(it, Sesion.zonaEfectiva(null), false)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun buscar(t: String) { texto.value = t }
}
