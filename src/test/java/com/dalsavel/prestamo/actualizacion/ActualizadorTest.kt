/*
 * Exercises the updater against the local test server: publishing a version, the periodic check,
 * the update notice and its postpone rule, the download with its sha256 check, and the hand-off to
 * the package installer. Before each test, the test WorkManager is initialized and Actualizador is
 * started. The source URL lives in the app's preferences, so writing it is how a test points the
 * updater at a published version. Downloads run inside runBlocking with its own scope, so their
 * final state is set once the call returns.
 */
package com.dalsavel.prestamo.actualizacion

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalsavel.prestamo.stubs.ActualizacionPrueba
import com.dalsavel.prestamo.stubs.ServidorPrueba
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Actualización contra la fuente de prueba (ServidorPrueba en 127.0.0.1). */
@RunWith(RobolectricTestRunner::class)
class ActualizadorTest {
    @get:Rule val compose = createComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * 3000 bytes cycling through 0..250, so a truncated or shifted file fails the byte-for-byte
     * comparison.
     */
    private val apk = ByteArray(3000) { (it % 251).toByte() }

    @Before fun antes() {
        // Actualizador.iniciar runs on this fresh instance, which is where the unique periodic
        // work is later looked up.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Actualizador.iniciar(ctx)
    }

    /** La fuente de actualizaciones: un ajuste de la app. */
    private fun fuente(url: String) =
        ctx.getSharedPreferences("ipp_actualizacion", Context.MODE_PRIVATE).edit().putString("url", url).commit()

    /**
     * mas sets both the version code (current + mas) and its name ("9." + mas); e.g. mas = 2
     * publishes version 9.2 one code above the previous one. The automatic check must then report
     * it as available.
     */
    private fun publicarNueva(mas: Long, obligatoria: Boolean = false): Long {
        val code = Actualizador.versionCode + mas
        fuente(ActualizacionPrueba.publicar(code, "9.$mas", apk, "Corrige el recibo", obligatoria))
        assertEquals(ResultadoComprobacion.ActualizacionDisponible, runBlocking { Actualizador.comprobar(manual = false) })
        return code
    }

    @Test fun laComprobacionEncuentraLaVersionYElAvisoLaMuestraHastaPosponerla() {
        publicarNueva(1)
        // AvisoActualizacion follows Actualizador's state, so later publications change this same
        // content without a new setContent.
        compose.setContent { AvisoActualizacion() }
        compose.onNodeWithText("Versión 9.1").assertIsDisplayed()
        compose.onNodeWithText("• Corrige el recibo").assertIsDisplayed()
        // "Más tarde" calla esta versión; una más nueva vuelve a avisar.
        compose.onNodeWithText("Más tarde").performClick()
        compose.onNodeWithText("Versión 9.1").assertDoesNotExist()
        publicarNueva(2)
        compose.onNodeWithText("Versión 9.2").assertIsDisplayed()
        // Una obligatoria no se puede posponer.
        publicarNueva(3, obligatoria = true)
        compose.onNodeWithText("Más tarde").assertDoesNotExist()
        Actualizador.posponer()
        compose.onNodeWithText("Versión 9.3").assertIsDisplayed()
    }

    @Test fun laDescargaQuedaListaYElInstaladorRecibeUnaUriDeContenido() {
        publicarNueva(4)
        val pm = shadowOf(ctx.packageManager)
        pm.setCanRequestPackageInstalls(false)
        // runBlocking waits for any child launched in the scope passed as this, so the state is
        // final when it returns.
        runBlocking { Actualizador.descargarEInstalar(ctx, this) }
        val lista = Actualizador.estado.value as EstadoActualizacion.Lista
        assertArrayEquals(apk, lista.archivo.readBytes())
        // Sin permiso de instalar apps: se abren sus ajustes.
        assertTrue(Actualizador.faltaPermiso.value)
        // nextStartedActivity takes the oldest started intent off the queue, so the later read
        // gets the installer intent.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(ctx as android.app.Application).nextStartedActivity.action)
        // Concedido, "Actualizar" otra vez instala el archivo ya descargado.
        pm.setCanRequestPackageInstalls(true)
        runBlocking { Actualizador.descargarEInstalar(ctx, this) }
        assertFalse(Actualizador.faltaPermiso.value)
        val instalar = shadowOf(ctx as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, instalar.action)
        assertEquals("application/vnd.android.package-archive", instalar.type)
        // The installer receives a content URI from the app's file authority, with read permission
        // granted through the intent flag.
        assertEquals("content", instalar.data!!.scheme)
        assertEquals("com.dalsavel.prestamo.archivos", instalar.data!!.authority)
        assertTrue(instalar.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun unArchivoConOtroSha256TerminaEnFalloConSuMensaje() {
        val code = publicarNueva(5)
        // Changes the first byte served for that version after the check, so the digest no longer
        // matches the one published.
        ServidorPrueba.archivos[ActualizacionPrueba.ruta(code)] = apk.copyOf().also { it[0] = 99 }
        runBlocking { Actualizador.descargarEInstalar(ctx, this) }
        val fallo = Actualizador.estado.value as EstadoActualizacion.Fallo
        compose.setContent { AvisoActualizacion() }
        compose.onNodeWithText(fallo.mensaje).assertIsDisplayed()
        compose.onNodeWithText("Reintentar").assertIsDisplayed()
        // The failure message names the sha256 mismatch and is shown together with Reintentar.
        assertTrue(fallo.mensaje.contains("sha256"))
    }

    @Test fun laFilaDeVersionDiceDesactivadasSinFuenteYUltimaVersionSiEsIgual() {
        compose.setContent { FilaVersionApp() }
        buscarYEsperar("Actualizaciones desactivadas")
        // Same version code as the installed app, so the next search finds nothing newer.
        fuente(ActualizacionPrueba.publicar(Actualizador.versionCode, Actualizador.versionNombre, apk))
        buscarYEsperar("Tienes la última versión")
        assertEquals(EstadoActualizacion.AlDia, Actualizador.estado.value)
    }

    private fun buscarYEsperar(texto: String) {
        compose.onNodeWithText("Buscar actualizaciones").performClick()
        // Waits up to 5 s for the row to show the expected text after the search.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun elTrabajoEsPeriodicoYSuRevisionEncuentraLaVersion() {
        // get blocks on the future, and single requires exactly one work item under that unique
        // name.
        val trabajos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("ipp_actualizacion").get()
        assertEquals(WorkInfo.State.ENQUEUED, trabajos.single().state)
        assertNotNull(trabajos.single().periodicityInfo)
        val code = Actualizador.versionCode + 6
        fuente(ActualizacionPrueba.publicar(code, "9.6", apk))
        // Builds the worker directly and runs doWork without the scheduler; success must leave
        // Disponible set to the new code.
        val trabajo = TestListenableWorkerBuilder<TrabajoActualizacion>(ctx).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { trabajo.doWork() })
        assertEquals(code, (Actualizador.estado.value as EstadoActualizacion.Disponible).v.code)
    }
}
