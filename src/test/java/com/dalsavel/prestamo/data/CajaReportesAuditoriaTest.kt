/*
 * Runs cash-close, report, audit-chain and sync-queue rules on an in-memory database with an admin
 * in session and one client. Each test first creates a loan of 1000 at 20 % in four cuotas of 250
 * + 50, then checks a repository's result or the rows the triggers wrote.
 */
package com.dalsavel.prestamo.data

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Cierre de caja, reporte, cadena de auditoría y cola de sincronización. */
@RunWith(RobolectricTestRunner::class)
class CajaReportesAuditoriaTest {
    private lateinit var db: BaseDatos
    private lateinit var prestamos: PrestamoRepositorio
    private lateinit var admin: Usuario
    private var clienteId = 0L

    @Before fun abrir() = runBlocking {
        db = BaseDePrueba.abrir()
        prestamos = PrestamoRepositorio(db)
        admin = BaseDePrueba.admin(db)
        clienteId = BaseDePrueba.cliente(db)
    }

    /**
     * Sesion is global, so it is closed here along with the database.
     */
    @After fun cerrar() { db.close(); Sesion.cerrar() }

    @Test fun cierreCompara_esperadoConContado() = runBlocking {
        val cobrador = BaseDePrueba.usuario(db, rol = "COBRADOR", usuario = "luis")
        val id = prestamos.crear(BaseDePrueba.fijo(clienteId))
        // 300 pays the whole first cuota (250 capital + 50 interest), credited to the collector.
        prestamos.registrarPago(db.prestamoDao().cuotasLista(id)[0].id, 300.0, cobradorId = cobrador.id)
        val repo = CierreRepositorio(db)
        assertEquals(300.0, repo.estadoActual(cobrador.id).cobrado, 0.0)
        // 10 short is within the default tolerance of 50.
        val primero = repo.cerrar(cobrador.id, 290.0)
        assertEquals(300.0, primero.esperado, 0.0)
        // diferencia = counted − expected: 290 − 300 = −10.
        assertEquals(-10.0, primero.diferencia, 0.0)
        assertEquals("CERRADO", primero.estado)
        // The next shift starts at that close: nothing collected, 100 counted goes to review.
        val segundo = repo.cerrar(cobrador.id, 100.0)
        assertEquals(0.0, segundo.esperado, 0.0)
        // 100 counted − 0 expected = 100, over the tolerance, so the close goes to review;
        // approval then moves it to APROBADO.
        assertEquals("REVISION", segundo.estado)
        repo.aprobar(segundo.id, admin.id)
        assertEquals("APROBADO", db.cierreDao().porId(segundo.id)!!.estado)
    }

    @Test fun reporteDeHoy() = runBlocking {
        val id = prestamos.crear(BaseDePrueba.fijo(clienteId))
        prestamos.registrarPago(db.prestamoDao().cuotasLista(id)[0].id, 300.0)
        val r = ReportesRepositorio(db).generar(Periodo.HOY)
        assertEquals(ResumenPagos(300.0, 1, 0.0), r.resumen)
        // Four cuotas of 300 total 1200; with one paid, 900 remain outstanding.
        assertEquals(900.0, r.carteraTotal, 0.0)
        // Fourteen daily points, the last one today holding the 300 collected.
        assertEquals(14, r.evolucion.size)
        assertEquals(300.0, r.evolucion.last().second, 0.0)
    }

    @Test fun auditoriaEncadenadaDetectaUnaFilaAlterada() = runBlocking {
        val id = prestamos.crear(BaseDePrueba.fijo(clienteId))
        prestamos.registrarPago(db.prestamoDao().cuotasLista(id)[0].id, 300.0)
        val bien = Auditor.verificar(db)
        assertTrue(bien.ok)
        // One loan created and one payment gives two chained entries.
        assertEquals(2, bien.total)
        val primera = db.auditoriaDao().todos().first()
        // Raw SQL alters the row directly, bypassing the DAO, so the stored chain no longer
        // matches the content and verification names that row as the first break.
        db.openHelper.writableDatabase.execSQL(
            "UPDATE auditoria SET detalle = ? WHERE id = ?", arrayOf<Any>("alterado", primera.id))
        val mal = Auditor.verificar(db)
        assertFalse(mal.ok)
        assertEquals(primera.id, mal.primerErrorId)
    }

    @Test fun cambioDeClienteEntraEnColaSync() = runBlocking {
        val dao = db.personaDao()
        val p = dao.porId(clienteId)!!
        dao.actualizar(p.copy(telefono = "8095550000"))
        // lote(100) reads up to 100 queued rows; only the persons rows matter here.
        val cola = db.colaSyncDao().lote(100).filter { it.tabla == "personas" }
        // The insert made by BaseDePrueba.cliente and the update below, queued by the sync
        // triggers, with the same row id and uuid.
        assertEquals(listOf("I", "U"), cola.map { it.operacion })
        assertTrue(cola.all { it.filaId == clienteId && it.uuid == p.uuid })
    }
}
