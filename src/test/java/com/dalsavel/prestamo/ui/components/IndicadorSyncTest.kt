/*
 * Checks that edits to a client, a loan and its first instalment are each recorded in the sync
 * queue, and that IndicadorSync reports how many entries are pending. The database comes from
 * SyncDePrueba.iniciar and is closed with SyncDePrueba.cerrar after the test. The queue is read
 * once inside runBlocking. Its distinct (tabla, operacion) pairs must include the six expected
 * ones. The composable must then show exactly the number of entries read.
 */
package com.dalsavel.prestamo.ui.components

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.BaseDePrueba
import com.dalsavel.prestamo.data.PrestamoRepositorio
import com.dalsavel.prestamo.sync.SyncDePrueba
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Los cambios de un cliente, un préstamo y un pago entran en la cola y el indicador los cuenta. */
@RunWith(RobolectricTestRunner::class)
class IndicadorSyncTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var db: BaseDatos

    @Before fun abrir() { db = SyncDePrueba.iniciar() }

    @After fun cerrar() = SyncDePrueba.cerrar(db)

    @Test fun cambiosEntranEnLaColaYSeCuentan() {
        val cola = runBlocking {
            BaseDePrueba.admin(db)
            val clienteId = BaseDePrueba.cliente(db)
            // Changing the phone of an existing client is what adds the "personas" update entry.
            db.personaDao().actualizar(db.personaDao().porId(clienteId)!!.copy(telefono = "8095550000"))
            val repo = PrestamoRepositorio(db)
            val prestamoId = repo.crear(BaseDePrueba.fijo(clienteId))
            // Paying 300 on the first instalment adds a "pagos" insert and a "cuotas" update.
            repo.registrarPago(db.prestamoDao().cuotasLista(prestamoId)[0].id, 300.0)
            db.colaSyncDao().lote(10_000)
        }
        // toSet and containsAll accept repeated or extra entries. Only the indicator check below
        // depends on the full size of the queue.
        val anotados = cola.map { it.tabla to it.operacion }.toSet()
        assertTrue(anotados.containsAll(listOf(
            "personas" to "I", "personas" to "U", "prestamos" to "I", "cuotas" to "I",
            "pagos" to "I", "cuotas" to "U",
        )))
        compose.setContent { IndicadorSync() }
        compose.waitUntil(5000) {
            compose.onAllNodesWithText("Enviando ${cola.size} cambio(s)…").fetchSemanticsNodes().isNotEmpty()
        }
    }
}
