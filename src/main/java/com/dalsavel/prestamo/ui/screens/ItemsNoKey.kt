/*
 * Singleton function that returns null for any argument it receives.
 */
package com.dalsavel.prestamo.ui.screens

object ItemsNoKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
