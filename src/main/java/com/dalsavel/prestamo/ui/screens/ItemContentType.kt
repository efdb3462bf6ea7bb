/*
 * Adapts a per-payment content-type function to a lookup by index over the given payment list.
 */
package com.dalsavel.prestamo.ui.screens

import com.dalsavel.prestamo.data.Pago

private class ItemContentType(
    private val contentType: (Pago) -> Any?,
    private val abiertos: List<Pago>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(abiertos[index])
}
