/*
 * Checks capital accounts through their movement ledger: balances in compound and simple mode,
 * switching modes, manual profit withdrawals, assigning unfunded loans and deleting a capital.
 * Repository calls return null on success and a message on refusal, and the tests assert that null
 * before reading the resulting rows. The shared setup opens an in-memory database, logs an admin
 * in and creates one client.
 */
package com.dalsavel.prestamo.data

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Capitales: el libro de movimientos y los saldos que salen de él, en modo compuesto y simple. */
@RunWith(RobolectricTestRunner::class)
class CapitalRepositorioTest {
    private lateinit var db: BaseDatos
    private lateinit var capitales: CapitalRepositorio
    private lateinit var prestamos: PrestamoRepositorio
    private var clienteId = 0L

    @Before fun abrir() = runBlocking {
        db = BaseDePrueba.abrir()
        capitales = CapitalRepositorio(db)
        prestamos = PrestamoRepositorio(db)
        BaseDePrueba.admin(db)
        clienteId = BaseDePrueba.cliente(db)
    }

    @After fun cerrar() { db.close(); Sesion.cerrar() }

    /** Capital de 10000, un préstamo de 1000 desde él y el cobro de su primera cuota (250 + 50). */
    private suspend fun capitalConUnCobro(modo: String): Pair<Long, Long> {
        // Without assigning existing loans, the new capital is the only one in the list.
        assertNull(capitales.crear("Caja", 10000.0, modo, asignarPrestamosExistentes = false))
        val capitalId = db.capitalDao().lista().single().id
        val prestamoId = prestamos.crear(BaseDePrueba.fijo(clienteId, capitalId))
        // The 300 pays the whole first cuota: 250 capital and 50 profit.
        prestamos.registrarPago(db.prestamoDao().cuotasLista(prestamoId)[0].id, 300.0)
        return capitalId to prestamoId
    }

    @Test fun compuestoSumaLaGananciaAlDisponible() = runBlocking {
        val (capitalId, _) = capitalConUnCobro(ModoCapital.COMPUESTO)
        val s = capitales.saldo(capitalId)!!
        // In compound mode: 10000 − 1000 lent + 300 collected = 9300, with the 50 profit included,
        // so nothing is left to withdraw.
        assertEquals(9300.0, s.disponible, 0.0)
        assertEquals(0.0, s.gananciaPorRetirar, 0.0)
        // 1000 lent − 250 capital repaid = 750 still out.
        assertEquals(750.0, s.enLaCalle, 0.0)
        // The ledger order: funding, the loan, then the collection split into capital and profit.
        assertEquals(listOf("APORTE", "PRESTAMO", "COBRO_CAPITAL", "COBRO_GANANCIA"),
            db.capitalDao().basicosDe(capitalId).map { it.tipo })
    }

    @Test fun pasarASimpleApartaLaGananciaDesdeAhi() = runBlocking {
        val (capitalId, prestamoId) = capitalConUnCobro(ModoCapital.COMPUESTO)
        assertNull(capitales.cambiarModo(capitalId, ModoCapital.SIMPLE))
        // The first profit (50) stays in the disponible; the next one is set apart: 150 paid on
        // a cuota of 250 + 50 gives 125 capital and 25 profit.
        prestamos.registrarPago(db.prestamoDao().cuotasLista(prestamoId)[1].id, 150.0)
        val s = capitales.saldo(capitalId)!!
        // 9300 + 125 capital = 9425; the 25 profit is held apart.
        assertEquals(9425.0, s.disponible, 0.0)
        assertEquals(25.0, s.gananciaPorRetirar, 0.0)
        // A withdrawal above the profit on hand is refused with its message.
        assertEquals("La ganancia por retirar es RD$ 25.00",
            capitales.movimientoManual(capitalId, "RETIRO_GANANCIA", 30.0, ""))
        assertNull(capitales.movimientoManual(capitalId, "RETIRO_GANANCIA", 25.0, ""))
        // Withdrawing exactly 25 is accepted and leaves no profit to withdraw.
        assertEquals(0.0, capitales.saldo(capitalId)!!.gananciaPorRetirar, 0.0)
    }

    @Test fun crearAsignandoLosPrestamosSinCapital() = runBlocking {
        // The loan is created with no capital and is attached once the capital is created with
        // asignarPrestamosExistentes = true.
        val prestamoId = prestamos.crear(BaseDePrueba.fijo(clienteId))
        assertNull(capitales.crear("Caja", 10000.0, ModoCapital.COMPUESTO, asignarPrestamosExistentes = true))
        val capitalId = db.capitalDao().lista().single().id
        assertEquals(capitalId, db.prestamoDao().prestamoPorId(prestamoId)!!.capitalId)
        // Compared as a set, so the order of the two movements is not checked.
        assertEquals(setOf("APORTE", "PRESTAMO"), db.capitalDao().basicosDe(capitalId).map { it.tipo }.toSet())
    }

    @Test fun eliminarPasaSusPrestamosAlDestino() = runBlocking {
        assertNull(capitales.crear("Caja principal", 10000.0, ModoCapital.COMPUESTO, asignarPrestamosExistentes = false))
        assertNull(capitales.crear("Socio", 5000.0, ModoCapital.COMPUESTO, asignarPrestamosExistentes = false))
        // Destructuring takes the first two ids; by name, "Caja principal" comes before "Socio".
        val (cajaId, socioId) = db.capitalDao().lista().map { it.id }   // ordered by nombre
        val prestamoId = prestamos.crear(BaseDePrueba.fijo(clienteId, cajaId))
        assertNull(capitales.eliminar(cajaId, socioId, "Se cierra"))
        assertEquals(socioId, db.prestamoDao().prestamoPorId(prestamoId)!!.capitalId)
        // Closing the capital moves its loan out, withdraws the rest and records the close, in
        // that order.
        assertEquals(listOf("APORTE", "PRESTAMO", "TRASLADO_SALIDA", "RETIRO", "CIERRE"),
            db.capitalDao().basicosDe(cajaId).map { it.tipo })
        assertEquals(listOf("APORTE", "TRASLADO_ENTRADA"), db.capitalDao().basicosDe(socioId).map { it.tipo })
        // The moved loan has no payments, so all 1000 counts as out on loan for the destination.
        assertEquals(1000.0, capitales.saldos().first { it.capital.id == socioId }.enLaCalle, 0.0)
    }
}
