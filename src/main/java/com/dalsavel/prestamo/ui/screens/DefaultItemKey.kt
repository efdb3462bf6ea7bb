package com.dalsavel.prestamo.ui.screens

// Default content type for list items: every item gets null
private object DefaultItemKey : (Any?) -> Any? {
    /**
     * Ignores the item, so the result never depends on list contents.
     */
    override fun invoke(item: Any?): Any? = null
}
