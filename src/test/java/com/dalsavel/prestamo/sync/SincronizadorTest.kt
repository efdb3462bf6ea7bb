/*
 * Tests Sincronizador using SyncDePrueba, which installs the in-memory database as the shared
 * instance, sets up a synchronous test WorkManager and restarts the synchronizer before each test.
 * The first four tests run with the licence unlinked. They check that local writes wait in
 * colaSyncDao's queue, that queue entries can be discarded, that the periodic work is registered,
 * and that the network flag follows connectivity callbacks. The last two tests link a licence to
 * the SyncPrueba server. They then check upload, download and first login through the view models
 * and Compose screens.
 */
package com.dalsavel.prestamo.sync

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.BaseDePrueba
import com.dalsavel.prestamo.data.Persona
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.domain.Seguridad
import com.dalsavel.prestamo.seguridad.EstadoLicencia
import com.dalsavel.prestamo.seguridad.Licencia
import com.dalsavel.prestamo.stubs.SyncPrueba
import com.dalsavel.prestamo.ui.components.IndicadorSync
import com.dalsavel.prestamo.ui.components.TarjetaSincronizacion
import com.dalsavel.prestamo.ui.screens.ClienteFormViewModel
import com.dalsavel.prestamo.ui.screens.PantallaDePrueba.esperar
import com.dalsavel.prestamo.ui.screens.PantallaDePrueba.esperarTexto
import com.dalsavel.prestamo.ui.screens.PuertaAcceso
import com.dalsavel.prestamo.ui.theme.PrestamoTema
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/**
 * El sincronizador sin licencia activa (cola, trabajo periódico y red) y, empezando detrás de la
 * licencia, contra el servidor de prueba: subida y bajada, y la descarga de una instalación nueva.
 */
@RunWith(RobolectricTestRunner::class)
class SincronizadorTest {
    /**
     * Compose rule for the tests that render the sync indicator and the login gate.
     */
    @get:Rule val compose = createComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Set by SyncDePrueba.iniciar; cerrar closes it and clears the shared instance.
     */
    private lateinit var db: BaseDatos

    @Before fun abrir() { db = SyncDePrueba.iniciar() }

    @After fun cerrar() = SyncDePrueba.cerrar(db)

    /**
     * The 10 000 limit is far above what these tests queue, so it returns the whole queue.
     */
    private fun enCola() = runBlocking { db.colaSyncDao().lote(10_000) }

    /** Lo que sube el teléfono [disp] al servidor de prueba: una fila de [tabla]. */
    private fun subidaDeOtro(disp: Long, tabla: String, fila: JSONObject) =
        SyncPrueba.subir(disp, JSONArray().put(JSONObject().put("tabla", tabla).put("op", "U").put("fila", fila)))

    /**
     * Creating a client queues a change; without an active licence sincronizar returns false and
     * leaves the queue as it was.
     */
    @Test fun sinLicenciaActivaNoSincronizaYDejaLaCola() = runBlocking {
        BaseDePrueba.cliente(db)
        val antes = enCola()
        assertEquals(EstadoLicencia.NoVinculado, Licencia.estado.value)
        assertFalse(Sincronizador.sincronizar())
        assertEquals(antes, enCola())
        assertFalse(Sincronizador.estado.value.enCurso)
    }

    /**
     * A user and then a client queue at least two changes; discarding from the second entry leaves
     * only the first.
     */
    @Test fun descartarDesdeQuitaEseCambioYLosSiguientes() = runBlocking {
        BaseDePrueba.usuario(db); BaseDePrueba.cliente(db)
        val ids = enCola().map { it.id }
        // descartarDesde removes the given entry and every later one, so only the entry before it
        // remains.
        db.colaSyncDao().descartarDesde(ids[1])
        assertEquals(ids.take(1), enCola().map { it.id })
    }

    /**
     * The unique periodic work named "ipp_sync" is registered by Sincronizador.iniciar inside
     * SyncDePrueba.iniciar.
     */
    @Test fun trabajoPeriodicoUnicoConRed() {
        val trabajos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("ipp_sync").get()
        assertEquals(1, trabajos.size)
        val t = trabajos[0]
        assertEquals(WorkInfo.State.ENQUEUED, t.state)
        assertEquals(NetworkType.CONNECTED, t.constraints.requiredNetworkType)
        // The repeat interval is 15 minutes and needs a connected network.
        assertEquals(TimeUnit.MINUTES.toMillis(15), t.periodicityInfo!!.repeatIntervalMillis)
        // The worker itself ends well; without a licence it leaves the queue as it is.
        val antes = runBlocking { BaseDePrueba.cliente(db); enCola() }
        // The worker is built and run directly, outside WorkManager's schedule.
        val r = runBlocking { TestListenableWorkerBuilder<TrabajoSincronizacion>(ctx).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), r)
        assertEquals(antes, enCola())
    }

    /**
     * The synchronizer registers exactly one network callback, and its lost and available events
     * switch hayRed.
     */
    @Test fun perderYRecuperarLaRedCambiaHayRed() {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val callbacks = shadowOf(cm).networkCallbacks
        assertEquals(1, callbacks.size)
        // A shadow network with net id 1, passed to the callbacks as the network that was lost and
        // regained.
        val red = ShadowNetwork.newInstance(1)
        assertTrue(Sincronizador.hayRed.value)
        callbacks.forEach { it.onLost(red) }
        assertFalse(Sincronizador.hayRed.value)
        callbacks.forEach { it.onAvailable(red) }
        assertTrue(Sincronizador.hayRed.value)
    }

    /**
     * Phone 7, this device, syncs with the test server while phone 8's client is waiting there to
     * be downloaded.
     */
    @Test fun subeLosCambiosYBajaElClienteDeOtroTelefono() {
        SyncDePrueba.conLicencia(SyncPrueba.registrar())
        // Confirming up to the last queue id marks the client's creation as sent, so the queue
        // holds only the changes made after this point.
        val otroId = runBlocking { BaseDePrueba.cliente(db).also { db.colaSyncDao().confirmar(db.colaSyncDao().ultimoId()) } }
        // Phone 8 uploads its own client with cédula 40200000001, which should later come down to
        // this device.
        subidaDeOtro(8, "personas", JSONObject().put("uuid", "persona-de-8").put("cedula", "40200000001")
            .put("nombres", "Marta").put("apellidos", "Ruiz").put("archivado", 0))
        compose.setContent { Column { IndicadorSync(); TarjetaSincronizacion() } }

        // Un cliente nuevo y un cambio a otro, por el view model del formulario de clientes.
        val vm = ClienteFormViewModel(ctx as Application)
        var guardados = 0
        vm.guardar(Persona(cedula = "40200000002", nombres = "Rosa", apellidos = "Díaz")) { guardados++ }
        compose.esperar { guardados == 1 }
        vm.cargar(otroId)
        compose.esperar { vm.original != null }
        vm.guardar(vm.original!!.copy(telefono = "8095551234")) { guardados++ }
        compose.esperar { guardados == 2 }
        // While the two saved changes wait in the queue, the indicator shows "Enviando".
        compose.esperarTexto("Enviando")

        compose.onNodeWithText("Sincronizar ahora").performClick()
        // Waits until the sync started by the button has finished.
        compose.esperar { Sincronizador.estado.value.ultima != null }
        compose.esperarTexto("Todo sincronizado")
        compose.onNodeWithText("Aceptados").assertExists()
        assertEquals(null, Sincronizador.estado.value.error)
        // Rows uploaded by device 7, keyed by cédula: the new client and the edited one.
        val subidas = SyncPrueba.cambios.filter { it.disp == 7L && it.tabla == "personas" }.associate { it.fila.getString("cedula") to it.fila }
        assertEquals(setOf("40200000002", "001-1391820-5"), subidas.keys)
        // The edit's new phone number reached the server.
        assertEquals("8095551234", subidas.getValue("001-1391820-5").getString("telefono"))
        val bajado = runBlocking { db.personaDao().buscarPorCedula("40200000001") }
        // Phone 8's client was stored locally with its own uuid.
        assertEquals("persona-de-8" to "Marta", bajado?.uuid to bajado?.nombres)
        // After a successful sync, nothing is left in the queue.
        assertEquals(emptyList<Any>(), enCola())
    }

    /**
     * A user uploaded by another phone comes down on a new installation and can sign in with its
     * password.
     */
    @Test fun instalacionNuevaBajaLosUsuariosYEntra() {
        SyncDePrueba.conLicencia(SyncPrueba.registrar())
        // The row carries the password hash made by Seguridad.hashear, which the login screen
        // checks against "clave123".
        subidaDeOtro(1, "usuarios", JSONObject().put("uuid", "usuario-luis").put("nombre", "Luis").put("usuario", "luis")
            .put("clave_hash", Seguridad.hashear("clave123")).put("rol", "ADMIN").put("activo", 1)
            .put("pendiente", 0).put("ver_todas_zonas", 0))
        compose.setContent { PrestamoTema { PuertaAcceso() } }
        compose.esperarTexto("Iniciar sesión")
        compose.onNodeWithText("Usuario").performTextReplacement("luis")
        compose.onNodeWithText("Contraseña").performTextReplacement("clave123")
        // Only the clickable "Entrar" node is used, and it is scrolled into view before the click.
        compose.onNode(hasText("Entrar") and hasClickAction()).performScrollTo().performClick()
        compose.esperar { Sesion.actual != null }
        assertEquals("luis", Sesion.actual?.usuario)
    }
}
