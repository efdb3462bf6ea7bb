/*
 * Adapts a per-Auditoria content type function to the index-based form that lazy lists take.
 */
package com.dalsavel.prestamo.ui.screens

import com.dalsavel.prestamo.data.Auditoria

class ItemContentTypeAt(
    private val contentType: (Auditoria) -> Any?,
    private val items: List<Auditoria>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
