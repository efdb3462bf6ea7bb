package com.dalsavel.prestamo.data

/** Tipo de cuota según cuándo se cobró: a tiempo, tarde, atrasada o pendiente. */
enum class TipoCuota { A_TIEMPO, TARDE, ATRASADA, PENDIENTE }
