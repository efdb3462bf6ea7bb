package com.dalsavel.prestamo.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Ids del último pago anunciado en esta sesión; null cuando no hay ninguno. */
object UltimoPago {
    private val _ids = MutableStateFlow<List<Long>?>(null)

    val ids: StateFlow<List<Long>?> = _ids.asStateFlow()

    /**
     * Collectors see only the latest list, and re-announcing an equal list does not emit again.
     */
    fun anunciar(ids: List<Long>) {
        _ids.value = ids
    }

    /**
     * Resetting to null lets a later announcement of the same ids reach collectors.
     */
    fun cerrar() {
        _ids.value = null
    }
}
