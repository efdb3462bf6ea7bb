package com.dalsavel.prestamo.seguridad

/** Código no leído, corrupto, alterado, de otra versión o vencido. */
class CodigoInvalido(mensaje: String) : Exception(mensaje)
