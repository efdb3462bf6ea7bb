/*
 * Drives the agent app against the test server in AgentePrueba and checks what an agent sees and
 * what reaches that server. Before each test, the agent link is written into the "ipp_agente"
 * preferences and ModoAgente is pointed at them. The test WorkManager runs its work synchronously.
 * Tests then compose AgenteApp, or the full navigation, and tap through it. They wait on text, or
 * on notifications read from the shadow NotificationManager, and then assert on the requests
 * AgentePrueba recorded. ModoAgente.limpiar runs after each test, so later classes start unlinked.
 */
package com.dalsavel.prestamo.ui.agente

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalsavel.prestamo.AlmacenLlavesPrueba
import com.dalsavel.prestamo.MainActivity
import com.dalsavel.prestamo.PrestamoNavegacion
import com.dalsavel.prestamo.seguridad.Licencia
import com.dalsavel.prestamo.seguridad.EstadoAgente
import com.dalsavel.prestamo.seguridad.ModoAgente
import com.dalsavel.prestamo.stubs.AgentePrueba
import com.dalsavel.prestamo.stubs.ServidorPrueba
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The agent app behind the link (stored as ModoAgente.vincular stores it), against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class AgenteAppTest {
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun vincular() {
        AlmacenLlavesPrueba.instalar()
        // The WorkManager must be set up before anything calls WorkManager.getInstance. With
        // SynchronousExecutor, work that runs does so on the calling thread, so
        // elTrabajoRevisaBajoWorkManager can poll for its notification.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Without this grant, posted notifications may not show up in the shadow
        // NotificationManager that avisos() reads.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The base address AgentePrueba.registrar returns is stored both as "url" and as the
        // single entry of the "urls" array.
        val base = AgentePrueba.registrar()
        val prefs = app.getSharedPreferences("ipp_agente", Context.MODE_PRIVATE)
        // clear() drops leftovers from an earlier test. commit() writes synchronously, so the
        // values are in place before ModoAgente reads them below.
        prefs.edit().clear().putLong("disp", 7).putString("url", base).putString("urls", JSONArray().put(base).toString())
            .putString("codigo", "AG-001").putString("nombre", "Ana Agente").putLong("desfase", 0).commit()
        // ModoAgente keeps the preferences of the first Application it saw; each test has a new one.
        val perezoso = ModoAgente::class.java.getDeclaredField("prefs\$delegate").apply { isAccessible = true }.get(null)
        // A Kotlin `by lazy` property keeps its lazy in the field prefs$delegate. Writing that
        // lazy's cached `_value` makes every later read of prefs return this test's preferences.
        // This field is static here because ModoAgente is read with get(null).
        perezoso.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(perezoso, prefs)
        // ModoAgente.iniciar runs only after the preferences are swapped, so it starts from the
        // link written above.
        ModoAgente.iniciar(app)
    }

    /** Later tests (other classes too) start unlinked. */
    @After fun olvidar() = ModoAgente.limpiar()

    /**
     * The default text is a client name that the first load of the client list shows. Waiting for
     * it means the data has arrived before any click.
     */
    private fun abrir(esperar: String = "Colmado La Esquina") {
        compose.setContent { AgenteApp() }
        esperarTexto(esperar)
    }

    /**
     * This passes as soon as any node with exactly this text exists, and fails after 10 s.
     */
    private fun esperarTexto(texto: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }

    /** Waits while the main looper runs the view model's work. */
    private fun esperar(condicion: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condicion() }

    /**
     * Calls the test server's "agente_solicitud" handler directly, with no UI.
     * unCambioEntreCargasAvisaYElAvisoAbreLaSolicitud relies on the first such request being
     * resolvable as 1 and the second as 2.
     */
    private fun nuevaSolicitud(negocio: String) =
        ServidorPrueba.acciones.getValue("agente_solicitud")(0L, JSONObject().put("negocio", negocio).put("responsable", "Rosa Mena"))

    /**
     * Notifications are keyed by title. If two share a title, associateBy keeps only the last, so
     * size counts distinct titles.
     */
    private fun avisos(): Map<String, Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .associateBy { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    @Test fun listaLosClientesConSusCuentasYLosFiltra() {
        abrir()
        // The summary line must match the counts exactly, for all three clients of the test
        // server.
        compose.onNodeWithText("3 clientes · 1 al día · 1 por renovar · 1 en prueba").assertExists()
        compose.onNodeWithText("Salón Bella").assertExists()
        // Filtering by "Por renovar" leaves only Ferretería Díaz. Both other clients must
        // disappear.
        compose.onNodeWithText("Por renovar").performClick()
        compose.onNodeWithText("Ferretería Díaz").assertExists()
        compose.onNodeWithText("Colmado La Esquina").assertDoesNotExist()
        compose.onNodeWithText("Salón Bella").assertDoesNotExist()
        // The agent app starts its foreground service.
        assertEquals(ServicioAgente::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test fun unNegocioNuevoEnviadoApareceComoPendiente() {
        abrir()
        compose.onNodeWithText("Registrar").performClick()
        compose.onNodeWithText("Negocio").performTextInput("Pizzería Roma")
        compose.onNodeWithText("Responsable").performTextInput("Rosa Mena")
        compose.onNodeWithText("Teléfono").performTextInput("8095551234")
        compose.onNodeWithText("Enviar").performClick()
        esperarTexto("Pendiente")
        compose.onNodeWithText("Pizzería Roma").assertExists()
        // single() also fails if the request was sent more than once.
        assertEquals("8095551234", AgentePrueba.solicitudes.single().getString("telefono"))
    }

    @Test fun elPedidoDePlanLlegaAlServidor() {
        abrir()
        compose.onNodeWithText("Ferretería Díaz").performClick()
        compose.onNodeWithText("Solicitar plan").performClick()
        compose.onNodeWithText("Anual").performClick()
        compose.onNodeWithText("Enviar").performClick()
        esperarTexto("Plan solicitado: esperando la aprobación de tu distribuidor.")
        // The plan request is the only request recorded. Its type, client id and plan id are
        // checked together as one list.
        val s = AgentePrueba.solicitudes.single()
        assertEquals(listOf("PLAN", 2L, 3L), listOf(s.getString("tipo"), s.getLong("cliente_id"), s.getLong("plan_id")))
    }

    @Test fun unCambioEntreCargasAvisaYElAvisoAbreLaSolicitud() {
        // Both requests exist before the first load, so that load sees them pending. The
        // resolutions below then count as changes between two loads.
        nuevaSolicitud("Pizzería Roma")
        nuevaSolicitud("Bar Luna")
        abrir()
        AgentePrueba.resolver(1, "APROBADA")
        AgentePrueba.resolver(2, "RECHAZADA", "Datos incompletos")
        compose.onNodeWithContentDescription("Actualizar").performClick()
        // Two notifications are expected, one per resolved request: one for the approval and one
        // for the rejection.
        esperar { avisos().size == 2 }
        assertEquals(setOf("¡Felicidades! Cliente aprobado", "Solicitud no aprobada"), avisos().keys)
        // savedIntent is the Intent inside the notification's PendingIntent. Its target must be
        // MainActivity.
        val intent = shadowOf(avisos().getValue("¡Felicidades! Cliente aprobado").contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        // The intent is handed to AvisosAgente directly rather than by launching the activity. The
        // AgenteApp already composed must react by opening the approved request with its
        // activation code.
        AvisosAgente.desdeIntent(intent)
        esperarTexto("Código de Pizzería Roma")
        compose.onNodeWithText("ACT-1-XYZ").assertExists()
    }

    @Test fun elTrabajoRevisaBajoWorkManager() {
        nuevaSolicitud("Pizzería Roma")
        // One load while request 1 is still pending gives the periodic check a state to compare
        // against after the approval.
        runBlocking { ModoAgente.datos() }
        AgentePrueba.resolver(1, "APROBADA")
        AvisosAgente.programar(app)
        // single() asserts that exactly one work item is enqueued under the unique name
        // "agente_revisar".
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("agente_revisar").get().single().id
        // The test driver marks the constraints and the period delay as met, so the periodic work
        // runs now instead of waiting.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(id); setPeriodDelayMet(id) }
        // Polls for at most 100 × 100 ms, about 10 s. It never fails by itself; the assertion
        // below does.
        repeat(100) { if (avisos().isEmpty()) Thread.sleep(100) }
        assertEquals(setOf("¡Felicidades! Cliente aprobado"), avisos().keys)
    }

    @Test fun elServicioRevisaYMuestraLoPorCobrar() {
        val servicio = Robolectric.buildService(ServicioAgente::class.java).create().get()
        // Reads the text of the notification titled "Avisos del agente activos". It is null until
        // that notification exists.
        val fijo = { avisos()["Avisos del agente activos"]?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString() }
        // Waits up to about 10 s for the service to finish its check and replace the text with the
        // amount due.
        repeat(100) { if (fijo()?.startsWith("Por cobrar") != true) Thread.sleep(100) }
        assertTrue(fijo()!!.startsWith("Por cobrar RD$ 300.00 · "))
        // onDestroy is called by hand because Robolectric.buildService only ran create().
        servicio.onDestroy()
    }

    @Test fun desvincularVuelveAVincular() {
        Licencia.iniciar(app)
        // Licencia is started so that PrestamoNavegacion can decide which screen to show for this
        // linked device.
        compose.setContent { PrestamoNavegacion() }
        esperarTexto("Colmado La Esquina")
        compose.onNodeWithContentDescription("Desvincular").performClick()
        // The first click hit the icon, which has this label only as a content description. This
        // click hits the confirmation button, the one node whose text is "Desvincular".
        compose.onNodeWithText("Desvincular").performClick()
        esperarTexto("Vincular este equipo")
        // The unlink must have reached the test server, not only the local state.
        assertTrue(AgentePrueba.desvinculado)
        assertEquals(EstadoAgente.NoVinculado, ModoAgente.estado.value)
    }
}
