/*
 * Adapts a per-payment key function to a lookup by index over the given payment list.
 */
package com.dalsavel.prestamo.ui.screens

import com.dalsavel.prestamo.data.Pago

private class ItemKey(
    private val key: (Pago) -> Any,
    private val abiertos: List<Pago>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(abiertos[index])
}
