package com.dalsavel.prestamo.ui.screens

/**
 * Lambda de `items(contentType = ...)` que delega al contentType
 * del item en un índice.
 * @param contentType función `(item) -> contentType`.
 * @param items lista de items.
 */
class UsuariosScreenItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Items sharing a contentType can reuse each other's compositions; an index outside items
     * throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
