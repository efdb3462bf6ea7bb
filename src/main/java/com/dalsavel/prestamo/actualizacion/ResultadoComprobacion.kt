package com.dalsavel.prestamo.actualizacion

/** Respuesta de [Actualizador.comprobar]. */
enum class ResultadoComprobacion { ActualizacionDisponible, AlDia, SinConexion, SinConfigurar }
