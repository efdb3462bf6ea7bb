/*
 * Tests PrestamoRepositorio against an in-memory database that BaseDePrueba opens fresh for each
 * test, seeded with an admin and one client. Each test makes loans through the repository, then
 * reads cuotas, pagos and loan rows back through the DAOs to check amounts and states. The fixed
 * loan from BaseDePrueba.fijo is 1000 of capital plus 200 of interest, so four cuotas of 300, each
 * made of 250 capital and 50 interest. Open loans are checked through PrestamoAbierto's interest
 * and capital sums. Repository calls that return String? give null on success and a user message
 * on refusal.
 */
package com.dalsavel.prestamo.data

import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import com.dalsavel.prestamo.domain.PrestamoAbierto
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Préstamos de cuotas y abiertos, por PrestamoRepositorio como lo llaman los view models. */
@RunWith(RobolectricTestRunner::class)
class PrestamoRepositorioTest {
    /**
     * Opened anew in abrir and closed in cerrar, so no rows carry over between tests.
     */
    private lateinit var db: BaseDatos
    private lateinit var repo: PrestamoRepositorio
    /**
     * Id of the seeded client that every loan here is made for; set in abrir.
     */
    private var clienteId = 0L

    /**
     * The admin is seeded before the client, and the client id is kept for the tests.
     */
    @Before fun abrir() = runBlocking {
        db = BaseDePrueba.abrir()
        repo = PrestamoRepositorio(db)
        BaseDePrueba.admin(db)
        clienteId = BaseDePrueba.cliente(db)
    }

    /**
     * Closes the database and ends the session so the next test starts signed out.
     */
    @After fun cerrar() { db.close(); Sesion.cerrar() }

    /**
     * Reads the loan's cuotas straight from the DAO, bypassing the repository under test.
     */
    private suspend fun cuotas(id: Long) = db.prestamoDao().cuotasLista(id)

    /**
     * With 3 cuotas, 1000/3 = 333.333 rounds to 333.33 and 200/3 = 66.667 rounds to 66.67 for the
     * first two cuotas.
     */
    @Test fun prestamoFijoCreaSusCuotas() = runBlocking {
        val id = repo.crear(BaseDePrueba.fijo(clienteId).copy(numeroCuotas = 3))
        val c = cuotas(id)
        // The last cuota takes the rounding cents, so capital sums to 1000 and interest to 200.
        assertEquals(listOf(333.33, 333.33, 333.34), c.map { it.capital })
        assertEquals(listOf(66.67, 66.67, 66.66), c.map { it.interes })
        // The first cuota falls due one month after today.
        assertEquals(LocalDate.now().plusMonths(1), CalculadoraPrestamo.aLocalDate(c[0].fechaVencimiento))
        assertTrue(c.all { it.estado == "PENDIENTE" })
    }

    /**
     * Covers a partial payment, a payment larger than the balance, and a loan that closes only
     * when its last cuota is paid.
     */
    @Test fun pagarUnaCuotaYLuegoTodas() = runBlocking {
        val id = repo.crear(BaseDePrueba.fijo(clienteId))
        val primera = cuotas(id)[0]
        repo.registrarPago(primera.id, 100.0)
        assertEquals(100.0, cuotas(id)[0].montoPagado, 0.0)
        // 100 of 300 is paid, so the cuota stays pending.
        assertEquals("PENDIENTE", cuotas(id)[0].estado)
        // The excess over what the cuota owes is not taken: 500 records 200.
        repo.registrarPago(primera.id, 500.0)
        assertEquals(listOf(100.0, 200.0), db.pagoDao().pagosDePrestamoLista(id).map { it.monto })
        assertEquals("PAGADA", cuotas(id)[0].estado)
        // One paid cuota out of four leaves the loan active.
        assertEquals("ACTIVO", db.prestamoDao().prestamoPorId(id)!!.estado)
        // Paying the other three cuotas in full is what turns the loan PAGADO.
        cuotas(id).drop(1).forEach { repo.registrarPago(it.id, 300.0) }
        assertEquals("PAGADO", db.prestamoDao().prestamoPorId(id)!!.estado)
    }

    /**
     * Cuota 1 is paid in full first, so only cuotas 2 to 4 get the discount.
     */
    @Test fun saldarConDescuento() = runBlocking {
        val id = repo.crear(BaseDePrueba.fijo(clienteId))
        repo.registrarPago(cuotas(id)[0].id, 300.0)
        // 50 % off the interest of each open cuota: 25 of 50.
        repo.saldarPrestamo(id, 50.0)
        val pagos = db.pagoDao().pagosDePrestamoLista(id)
        // Each open cuota is 300 minus 25 of discounted interest, which is 275, and each is
        // recorded as its own pago.
        assertEquals(listOf(300.0, 275.0, 275.0, 275.0), pagos.map { it.monto })
        // The discount is kept per pago: 3 × 25 = 75.
        assertEquals(75.0, pagos.sumOf { it.descuento }, 0.001)
        assertTrue(cuotas(id).all { it.estado == "PAGADA" })
        assertEquals("PAGADO", db.prestamoDao().prestamoPorId(id)!!.estado)
    }

    @Test fun revertirUnPago() = runBlocking {
        // One cuota of 1200: paying it closes the loan, reverting it reopens both.
        val id = repo.crear(BaseDePrueba.fijo(clienteId).copy(numeroCuotas = 1))
        repo.registrarPago(cuotas(id)[0].id, 1200.0)
        assertEquals("PAGADO", db.prestamoDao().prestamoPorId(id)!!.estado)
        val pago = db.pagoDao().pagosDePrestamoLista(id).single()
        // Null means the reversal was accepted.
        assertNull(repo.revertirPago(pago.id, "cobro equivocado"))
        assertEquals(0.0, cuotas(id)[0].montoPagado, 0.0)
        assertEquals("PENDIENTE", cuotas(id)[0].estado)
        assertEquals("ACTIVO", db.prestamoDao().prestamoPorId(id)!!.estado)
        // The reversal is stored as its own pago, with receipt "ANULA-" plus the original receipt
        // number and the amount negated.
        val reverso = db.pagoDao().porRecibo("ANULA-${pago.numeroRecibo}")!!
        assertEquals(-1200.0, reverso.monto, 0.0)
        // A second reversal of the same pago is refused with this message.
        assertEquals("Ese pago ya fue revertido", repo.revertirPago(pago.id, "otra vez"))
    }

    /**
     * 10000 at 5 % per period accrues 500 per period.
     */
    @Test fun abiertoDevengaInteresYCobra() = runBlocking {
        // Started 45 days ago: period 1 has run out and period 2 is running, 500 each.
        val inicio = CalculadoraPrestamo.aMillis(LocalDate.now().minusDays(45))
        assertNull(repo.crearAbierto(
            Prestamo(deudorId = clienteId, monto = 10000.0, tasaInteres = 5.0, frecuencia = "MENSUAL",
                numeroCuotas = 0, fechaInicio = inicio), existente = false))
        val id = db.prestamoDao().prestamosDeCliente(clienteId).single().id
        // The loan gets three cuotas, numbered 0, 1 and 2.
        assertEquals(listOf(0, 1, 2), cuotas(id).map { it.numero }.sorted())
        assertEquals(1000.0, PrestamoAbierto.interesPendiente(cuotas(id)), 0.0)
        // Interest is paid first, the rest goes to capital.
        assertNull(repo.cobrarAbierto(id, 1200.0))
        assertEquals(0.0, PrestamoAbierto.interesPendiente(cuotas(id)), 0.0)
        assertEquals(9800.0, PrestamoAbierto.saldoCapital(cuotas(id)), 0.0)
        // Lending more raises the saldo cuota and the loan amount.
        assertNull(repo.prestarMas(id, 2000.0))
        // The capital balance is 9800 + 2000; the loan amount is the original 10000 + 2000.
        assertEquals(11800.0, PrestamoAbierto.saldoCapital(cuotas(id)), 0.0)
        assertEquals(12000.0, db.prestamoDao().prestamoPorId(id)!!.monto, 0.0)
    }

    @Test fun abiertoSaldadoSeReabreAlPrestarMas() = runBlocking {
        assertNull(repo.crearAbierto(
            Prestamo(deudorId = clienteId, monto = 1000.0, tasaInteres = 5.0, frecuencia = "MENSUAL",
                numeroCuotas = 0, fechaInicio = System.currentTimeMillis()), existente = false))
        val id = db.prestamoDao().prestamosDeCliente(clienteId).single().id
        val c = cuotas(id)
        // Pays exactly the pending interest plus the capital balance, which closes the loan.
        assertNull(repo.cobrarAbierto(id, PrestamoAbierto.interesPendiente(c) + PrestamoAbierto.saldoCapital(c)))
        assertEquals("PAGADO", db.prestamoDao().prestamoPorId(id)!!.estado)
        // The new debt on a settled loan can be collected.
        assertNull(repo.prestarMas(id, 500.0))
        assertNull(repo.cobrarAbierto(id, 500.0))
    }

    /**
     * A zero capital is refused with a message, and no loan row is written.
     */
    @Test fun abiertoSinCapitalDevuelveSuMensaje() = runBlocking {
        val p = Prestamo(deudorId = clienteId, monto = 0.0, tasaInteres = 5.0, frecuencia = "MENSUAL",
            numeroCuotas = 0, fechaInicio = System.currentTimeMillis())
        assertEquals("Escribe el capital", repo.crearAbierto(p, existente = false))
        assertTrue(db.prestamoDao().prestamosDeCliente(clienteId).isEmpty())
    }

    /**
     * Covers both outcomes of anularPrestamo, which depend on whether the loan has payments.
     */
    @Test fun anularPrestamo() = runBlocking {
        // Without payments the loan is deleted whole.
        val sinPagos = repo.crear(BaseDePrueba.fijo(clienteId))
        assertNull(repo.anularPrestamo(sinPagos, devuelto = true, motivo = "error"))
        assertNull(db.prestamoDao().prestamoPorId(sinPagos))
        // With payments it stays ANULADO; the paid cuota keeps its state.
        val conPagos = repo.crear(BaseDePrueba.fijo(clienteId))
        repo.registrarPago(cuotas(conPagos)[0].id, 300.0)
        assertNull(repo.anularPrestamo(conPagos, devuelto = false, motivo = "incobrable"))
        assertEquals("ANULADO", db.prestamoDao().prestamoPorId(conPagos)!!.estado)
        // Only cuota 1 was paid, so it stays PAGADA and the three open cuotas become ANULADA.
        assertEquals(listOf("PAGADA", "ANULADA", "ANULADA", "ANULADA"), cuotas(conPagos).map { it.estado })
        // Annulling an already annulled loan is refused with this message.
        assertEquals("Este préstamo ya está anulado", repo.anularPrestamo(conPagos, false, "otra vez"))
    }
}
