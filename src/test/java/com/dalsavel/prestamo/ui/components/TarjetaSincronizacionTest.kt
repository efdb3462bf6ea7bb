/*
 * Checks the full-upload option of TarjetaSincronizacion. It must put an update entry in the sync
 * queue for every row of every table in EsquemaSync.TABLAS, plus one entry for the configuration.
 * The test builds a client, a loan, a payment and one configuration value. It confirms the queue
 * up to its last id, so the entries created by that setup no longer count. It confirms through the
 * dialog, then compares the queue with the tables row by row. No licence is active, so the sync
 * that follows must leave the queue as it was.
 */
package com.dalsavel.prestamo.ui.components

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.BaseDePrueba
import com.dalsavel.prestamo.data.Configuracion
import com.dalsavel.prestamo.data.PrestamoRepositorio
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.sync.EsquemaSync
import com.dalsavel.prestamo.sync.SyncDePrueba
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** La tarjeta de sincronización: la subida completa pone en la cola cada fila de las tablas sincronizadas. */
@RunWith(RobolectricTestRunner::class)
class TarjetaSincronizacionTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var db: BaseDatos

    @Before fun abrir() { db = SyncDePrueba.iniciar() }

    @After fun cerrar() = SyncDePrueba.cerrar(db)

    /**
     * Runs raw SQL and returns the first column as strings, sorted, so lists from different
     * queries compare without regard to order.
     */
    private fun ids(sql: String) = db.openHelper.readableDatabase.query(sql).use { c ->
        buildList { while (c.moveToNext()) add(c.getString(0)) }.sorted()
    }

    @Test fun subidaCompletaEncolaCadaFila() {
        runBlocking {
            Sesion.iniciar(BaseDePrueba.usuario(db, rol = "SUPER_ADMIN", usuario = "jefe"))
            val clienteId = BaseDePrueba.cliente(db)
            val repo = PrestamoRepositorio(db)
            val prestamoId = repo.crear(BaseDePrueba.fijo(clienteId))
            repo.registrarPago(db.prestamoDao().cuotasLista(prestamoId)[0].id, 300.0)
            // This single configuration row is the "+ 1" in the total below. It is queued by its
            // key, not by a row id.
            db.configuracionDao().guardarTodas(listOf(Configuracion("negocio", "Dalsavel")))
            // Confirming up to the last id empties the queue of the setup's entries. Otherwise the
            // final count of cola_sync would exceed the total.
            db.colaSyncDao().confirmar(db.colaSyncDao().ultimoId())
        }
        compose.setContent { TarjetaSincronizacion() }
        // This option asks for confirmation, which the next click gives.
        compose.onNodeWithText("Subida completa (borra datos de prueba en el servidor)").performClick()
        compose.onNodeWithText("Borrar y subir").performClick()
        // With, for example, 9 rows across the synced tables, the card must show "10 en cola".
        val total = EsquemaSync.TABLAS.sumOf { ids("SELECT id FROM ${it.nombre}").size } + 1
        compose.waitUntil(5000) { compose.onAllNodesWithText("$total en cola").fetchSemanticsNodes().isNotEmpty() }
        for (t in EsquemaSync.TABLAS) {
            // The table name is the assertion message. Each row id must appear exactly once as an
            // update entry, so a missing or doubled entry fails.
            assertEquals(t.nombre, ids("SELECT id FROM ${t.nombre}"),
                ids("SELECT filaId FROM cola_sync WHERE tabla = '${t.nombre}' AND operacion = 'U'"))
        }
        assertEquals(listOf("negocio"), ids("SELECT uuid FROM cola_sync WHERE tabla = 'configuracion'"))
        // Without an active licence the sync that follows sends nothing: the queue stays whole.
        compose.waitUntil(5000) { compose.onAllNodesWithText("Sincronizar ahora").fetchSemanticsNodes().isNotEmpty() }
        // The row count is still the full total after the sync button returns.
        assertEquals(total, ids("SELECT id FROM cola_sync").size)
    }
}
