package com.dalsavel.prestamo.seguridad

/** Estado de la vinculación de una línea con un agente. */
sealed class EstadoAgente {
    /** Nunca fue vinculada a un agente. */
    object NoVinculado : EstadoAgente()

    /** Vinculada y vigente. */
    data class Activo(val codigo: String, val nombre: String) : EstadoAgente()

    /** Bloqueada, con el [mensaje] a mostrar; [desvinculado] marca si además se quitó la vinculación. */
    data class Bloqueado(val mensaje: String, val desvinculado: Boolean) : EstadoAgente()
}
