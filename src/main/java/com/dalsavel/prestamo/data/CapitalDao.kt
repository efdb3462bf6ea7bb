/*
 * Room data access for capital pools and their movement ledger. Reads come in two forms: Flow
 * queries re-emit when their tables change, and suspend queries return a one-time snapshot.
 * Movement rows are read ordered by fecha then id, which calcularSaldo relies on when replaying
 * them to derive balances.
 */
package com.dalsavel.prestamo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CapitalDao {
    /**
     * Active pools come first because Room stores Boolean as 1 or 0 and DESC sorts 1 before 0;
     * ties are then sorted by name.
     */
    @Query("SELECT * FROM capitales ORDER BY activo DESC, nombre")
    fun todos(): Flow<List<Capital>>

    @Query("SELECT * FROM capitales ORDER BY activo DESC, nombre")
    suspend fun lista(): List<Capital>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM capitales WHERE id = :id")
    suspend fun porId(id: Long): Capital?

    @Insert suspend fun insertar(c: Capital): Long
    @Update suspend fun actualizar(c: Capital)

    @Insert
    suspend fun insertarMovimiento(m: MovimientoCapital): Long

    /**
     * Ordering by id after fecha keeps rows with equal timestamps in insertion order, so a
     * CAMBIO_MODO affects only the rows after it.
     */
    @Query("SELECT * FROM movimientos_capital WHERE capitalId = :capitalId ORDER BY fecha, id")
    suspend fun basicosDe(capitalId: Long): List<MovBasico>

    /**
     * Newest rows come first.
     */
    @Query("SELECT * FROM movimientos_capital WHERE pagoId = :pagoId ORDER BY id DESC")
    suspend fun dePago(pagoId: Long): List<MovimientoCapital>

    /** Movimientos de un capital hechos por un préstamo concreto. */
    @Query("SELECT * FROM movimientos_capital WHERE capitalId = :capitalId AND prestamoId = :prestamoId ORDER BY id DESC")
    suspend fun dePrestamo(prestamoId: Long, capitalId: Long): List<MovimientoCapital>

    @Query("SELECT * FROM movimientos_capital ORDER BY fecha, id")
    suspend fun todosBasicos(): List<MovBasico>

    /** Cantidad de préstamos sin capital asignado. */
    @Query("SELECT COUNT(*) FROM prestamos WHERE capitalId IS NULL")
    suspend fun prestamosSinCapital(): Int

    /** IDs de los préstamos con un RETIRO en este capital. */
    @Query("SELECT DISTINCT prestamoId FROM movimientos_capital WHERE capitalId = :capitalId AND tipo = 'RETIRO' AND prestamoId IS NOT NULL")
    suspend fun prestamosDe(capitalId: Long): List<Long>

    /** IDs de los préstamos que entraron a este capital: PRESTAMO, CARTERA o TRASLADO_ENTRADA. */
    @Query("SELECT DISTINCT prestamoId FROM movimientos_capital WHERE capitalId = :capitalId AND tipo IN ('PRESTAMO', 'CARTERA', 'TRASLADO_ENTRADA') AND prestamoId IS NOT NULL")
    suspend fun prestamosDelCapital(capitalId: Long): List<Long>

    @Query("SELECT COUNT(*) FROM movimientos_capital")
    fun contarMovimientos(): Flow<Int>

    /**
     * activo = 1 matches true, because Room stores Boolean as an integer.
     */
    @Query("SELECT COUNT(*) FROM capitales WHERE activo = 1")
    suspend fun contarActivos(): Int

    /** Cartera declarada de cada capital que la tiene. */
    @Query("SELECT id AS capitalId, nombre, carteraDeclarada AS total FROM capitales WHERE carteraDeclarada IS NOT NULL")
    suspend fun carteraRegistrada(): List<CarteraFila>
}
