package com.dalsavel.prestamo.ui.screens

/**
 * Lambda por defecto de `items(...)` que devuelve siempre `null`.
 */
object UsuariosScreenItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * A null key makes Compose fall back to the item's position as its key.
     */
    override fun invoke(item: Any?) = null
}
