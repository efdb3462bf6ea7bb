/*
 * Turns a list index into a content type by applying contentType to that item.
 */
package com.dalsavel.prestamo.ui.screens

private class ItemTypeLookup2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
