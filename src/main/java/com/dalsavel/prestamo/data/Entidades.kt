package com.dalsavel.prestamo.data

import java.util.UUID

// Genera un identificador único nuevo.
internal fun nuevoUuid(): String = UUID.randomUUID().toString()
