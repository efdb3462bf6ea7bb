package com.dalsavel.prestamo.domain

/** Tratamiento del saldo anterior al renovar un préstamo. */
enum class OpcionSaldo { SUMAR_CON_INTERES_TOTAL, PENA_SOLO_ANTERIOR, SIN_CARGO_ANTERIOR }
