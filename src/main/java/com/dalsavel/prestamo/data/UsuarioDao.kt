package com.dalsavel.prestamo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Writes through this DAO fire the usuarios sync triggers, including rechazarPendiente when it
 * deletes a row.
 */
@Dao
interface UsuarioDao {

    /**
     * nombre sorts with SQLite's default binary collation, so uppercase comes before lowercase.
     */
    @Query("SELECT * FROM usuarios ORDER BY nombre")
    fun todos(): Flow<List<Usuario>>

    /**
     * Returns the new row id.
     */
    @Insert
    suspend fun insertar(usuario: Usuario): Long

    /**
     * Matches the row by id and queues a 'U' entry even when no field changed.
     */
    @Update
    suspend fun actualizar(usuario: Usuario)

    /**
     * Zero means the table holds no users, pending ones included.
     */
    @Query("SELECT COUNT(*) FROM usuarios")
    suspend fun contar(): Int

    /** Una cuenta SUPER_ADMIN activa con ese usuario. */
    @Query(
        "SELECT * FROM usuarios WHERE usuario = :usuario COLLATE NOCASE " +
            "AND rol = 'SUPER_ADMIN' AND activo LIMIT 1"
    )
    /**
     * The match ignores case. If several rows match, LIMIT 1 returns just one of them.
     */
    suspend fun superAdminPorUsuario(usuario: String): Usuario?

    /** Cantidad de SUPER_ADMIN activos. */
    @Query("SELECT COUNT(*) FROM usuarios WHERE rol = 'SUPER_ADMIN' AND activo")
    suspend fun contarSuperAdmins(): Int

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM usuarios WHERE id = :id")
    suspend fun porId(id: Long): Usuario?

    /** ¿Ya existe ese nombre de usuario (más allá de mayúsculas)? */
    @Query("SELECT COUNT(*) FROM usuarios WHERE usuario = :usuario COLLATE NOCASE")
    suspend fun existe(usuario: String): Int

    /** Usuarios a la espera de aprobación. */
    @Query("SELECT COUNT(*) FROM usuarios WHERE pendiente")
    fun pendientes(): Flow<Int>

    /** ADMIN aprobados y activos, descontando [sinContar]. */
    @Query("SELECT COUNT(*) FROM usuarios WHERE rol = 'ADMIN' AND activo AND NOT pendiente AND id <> :sinContar")
    suspend fun contarAdminsActivos(sinContar: Long = -1): Int

    /** Identidad estable entre celulares: localizar el mismo usuario sincronizado. */
    @Query("SELECT * FROM usuarios WHERE uuid = :uuid LIMIT 1")
    suspend fun porUuid(uuid: String): Usuario?

    @Query("SELECT * FROM usuarios WHERE usuario = :usuario COLLATE NOCASE AND activo LIMIT 1")
    suspend fun buscarPorUsuario(usuario: String): Usuario?

    @Query("SELECT * FROM usuarios WHERE nombre = :usuario COLLATE NOCASE AND activo LIMIT 1")
    suspend fun porNombre(usuario: String): Usuario?

    @Query("DELETE FROM usuarios WHERE id = :id")
    suspend fun eliminar(id: Long)

    /** Borra a un usuario sólo si sigue pendiente. */
    @Query("DELETE FROM usuarios WHERE id = :id AND pendiente")
    suspend fun rechazarPendiente(id: Long)

    /** El primer administrador aprobado. */
    @Query("SELECT id FROM usuarios WHERE rol = 'ADMIN' AND activo AND NOT pendiente ORDER BY id LIMIT 1")
    suspend fun primerAdminId(): Long?
}
