package com.dalsavel.prestamo.ui.screens

import com.dalsavel.prestamo.data.Usuario

// Maps an item index to the key of the user at that index.
private class ItemKey(
    private val key: kotlin.Function1<Usuario, kotlin.String>,
    private val items: List<Usuario>,
) : kotlin.Function1<Int, Any> {
    /**
     * p1 must index into items; returned keys must be unique in the list.
     */
    override fun invoke(p1: Int): Any {
        val usuario = items[p1]
        return key(usuario)
    }
}
