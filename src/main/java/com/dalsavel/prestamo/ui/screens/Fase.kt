package com.dalsavel.prestamo.ui.screens

/** Fase del proceso de descarga. */
enum class Fase { REVISANDO, DESCARGANDO, ERROR, LISTO }
