/*
 * Key function that returns null for every item it receives, whatever the item.
 */
package com.dalsavel.prestamo.ui.screens

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
