package com.dalsavel.prestamo.data

import kotlinx.coroutines.flow.Flow

/**
 * Every method suspends except the two list queries, which return Flows that emit each new list.
 */
interface PersonaDao {
    /** Clientes filtrables por texto de búsqueda, zona y archivados. */
    fun clientes(texto: String, zonaId: Long?, archivado: Boolean): Flow<List<ClienteFila>>

    /** Clientes sin atraso, filtrables por zona. */
    fun clientesSinAtraso(zonaId: Long?): Flow<List<ClienteFila>>

    suspend fun usosComoPersona(id: Long): Int

    /**
     * Callers must handle a null result.
     */
    suspend fun porId(id: Long): Persona?

    suspend fun buscarPorCedula(cedula: String): Persona?

    suspend fun insertar(persona: Persona): Long

    suspend fun actualizar(persona: Persona)

    suspend fun eliminar(id: Long)
}
