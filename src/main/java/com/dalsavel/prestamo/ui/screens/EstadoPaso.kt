package com.dalsavel.prestamo.ui.screens

/** Estado de un paso. */
enum class EstadoPaso { PENDIENTE, PARCIAL, COMPLETO, ERROR }
