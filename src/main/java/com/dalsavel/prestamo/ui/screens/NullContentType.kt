/*
 * Content-type function that returns null for every item it receives.
 */
package com.dalsavel.prestamo.ui.screens

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
