package com.dalsavel.prestamo.ui.screens

/**
 * Lambda de `items(key = ...)` que resuelve la key del item en un índice.
 * @param key función `(item) -> key`.
 * @param items lista de items (usada para calcular `key(items[i])`).
 */
class UsuariosScreenItemsKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Keys must be unique across items, and index must be within items or it throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
