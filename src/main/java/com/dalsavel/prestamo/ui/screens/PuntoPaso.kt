/*
 * Pairs a step's text with its EstadoPaso state; opcional is false unless given.
 */
package com.dalsavel.prestamo.ui.screens

internal data class PuntoPaso(val texto: String, val estado: EstadoPaso, val opcional: Boolean = false)
