package com.dalsavel.prestamo.domain

/**
 * Resultado de verificar un recibo.
 */
enum class Veredicto {
    VALIDO,

    FALSO,

    LLAVE_NO_REGISTRADA,

    REVOCADA,
}
