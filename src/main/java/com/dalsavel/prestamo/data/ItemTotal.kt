/*
 * Holds a possibly null name alongside its Double total.
 */
package com.dalsavel.prestamo.data

data class ItemTotal(val nombre: String?, val total: Double)
