/*
 * Holds the client-list filters and exposes zones and matching clients as state flows for a
 * screen. Each setter copies the current Filtros with one field changed, and flatMapLatest then
 * drops the previous DAO query and subscribes to a new one. Both flows start as empty lists and
 * keep their upstream alive for five seconds after the last collector leaves.
 */
package com.dalsavel.prestamo.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.ClienteFila
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.data.Zona
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn

class ClientesViewModel(app: Application) : AndroidViewModel(app) {
    private val db: BaseDatos = BaseDatos.obtener(app)

    data class Filtros(val texto: String = "", val zonaId: Long? = null, val archivados: Boolean = false)

    private val filtros = MutableStateFlow(Filtros())

    val zonas: StateFlow<List<Zona>> = db.zonaDao().zonas()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    @OptIn(ExperimentalCoroutinesApi::class)
    val clientes: StateFlow<List<ClienteFila>> = filtros
        .flatMapLatest { f ->
            db.personaDao().clientes(
                texto = f.texto,
                zonaId = Sesion.zonaEfectiva(f.zonaId),
                archivado = f.archivados,
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * StateFlow ignores a value equal to the current one, so setting the same filter again
     * triggers no new query.
     */
    fun texto(t: String) { filtros.value = filtros.value.copy(texto = t) }
    fun zona(id: Long?) { filtros.value = filtros.value.copy(zonaId = id) }
    fun archivados(v: Boolean) { filtros.value = filtros.value.copy(archivados = v) }
}
