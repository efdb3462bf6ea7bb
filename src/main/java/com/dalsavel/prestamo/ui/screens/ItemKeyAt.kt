/*
 * Turns a per-Auditoria key function into an index-based one by looking up items[index].
 */
package com.dalsavel.prestamo.ui.screens

import com.dalsavel.prestamo.data.Auditoria

class ItemKeyAt(
    private val key: (Auditoria) -> Any,
    private val items: List<Auditoria>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
