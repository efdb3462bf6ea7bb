package com.dalsavel.prestamo.ui.screens

import com.dalsavel.prestamo.data.Usuario

// Maps an item index to the content type of the user at that index.
private class ItemContentType(
    private val contentType: kotlin.Function1<Usuario, Any?>,
    private val items: List<Usuario>,
) : kotlin.Function1<Int, Any?> {
    /**
     * p1 must index into items; items sharing a content type can reuse each other's compositions.
     */
    override fun invoke(p1: Int): Any? {
        val usuario = items[p1]
        return contentType(usuario)
    }
}
