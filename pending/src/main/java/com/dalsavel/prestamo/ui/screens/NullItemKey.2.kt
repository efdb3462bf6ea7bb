package com.dalsavel.prestamo.ui.screens

import com.dalsavel.prestamo.data.Usuario

// Default content type of a list item: none.
private object NullItemKey : kotlin.Function1<Usuario, Nothing?> {
    /**
     * Every user gets the same null content type.
     */
    override fun invoke(p1: Usuario): Nothing? = null
}
