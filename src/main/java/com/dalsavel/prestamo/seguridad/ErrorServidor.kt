package com.dalsavel.prestamo.seguridad

import org.json.JSONObject

/**
 * El servidor rechazó la operación. Lleva el [codigo] de la respuesta y su [json] (si lo hubo) para
 * que el llamador reaccione sin depender del texto.
 */
class ErrorServidor(val codigo: Int, mensaje: String, val json: JSONObject?) : Exception(mensaje)
