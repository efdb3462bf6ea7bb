/*
 * Holds the stored role strings and maps each one to a display label.
 */
package com.dalsavel.prestamo.domain

/**
 * Roles de acceso, guardados como texto.
 */
object Roles {
    const val ADMIN = "ADMIN"
    const val COBRADOR = "COBRADOR"
    const val SUPER_ADMIN = "SUPER_ADMIN"

    /**
     * Any unknown or empty role string falls back to "Cobrador".
     */
    fun nombre(rol: String) = when (rol) {
        SUPER_ADMIN -> "Administrador del sistema"
        ADMIN -> "Admin"
        else -> "Cobrador"
    }
}
