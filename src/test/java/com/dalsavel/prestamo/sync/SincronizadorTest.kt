package com.dalsavel.prestamo.sync

import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.BaseDePrueba
import com.dalsavel.prestamo.seguridad.EstadoLicencia
import com.dalsavel.prestamo.seguridad.Licencia
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** El sincronizador sin licencia activa: cola, trabajo periódico y red. */
@RunWith(RobolectricTestRunner::class)
class SincronizadorTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var db: BaseDatos

    @Before fun abrir() { db = SyncDePrueba.iniciar() }

    @After fun cerrar() = SyncDePrueba.cerrar(db)

    private fun enCola() = runBlocking { db.colaSyncDao().lote(10_000) }

    @Test fun sinLicenciaActivaNoSincronizaYDejaLaCola() = runBlocking {
        BaseDePrueba.cliente(db)
        val antes = enCola()
        assertEquals(EstadoLicencia.NoVinculado, Licencia.estado.value)
        assertFalse(Sincronizador.sincronizar())
        assertEquals(antes, enCola())
        assertFalse(Sincronizador.estado.value.enCurso)
    }

    @Test fun trabajoPeriodicoUnicoConRed() {
        val trabajos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("ipp_sync").get()
        assertEquals(1, trabajos.size)
        val t = trabajos[0]
        assertEquals(WorkInfo.State.ENQUEUED, t.state)
        assertEquals(NetworkType.CONNECTED, t.constraints.requiredNetworkType)
        assertEquals(TimeUnit.MINUTES.toMillis(15), t.periodicityInfo!!.repeatIntervalMillis)
        // The worker itself ends well; without a licence it leaves the queue as it is.
        val antes = runBlocking { BaseDePrueba.cliente(db); enCola() }
        val r = runBlocking { TestListenableWorkerBuilder<TrabajoSincronizacion>(ctx).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), r)
        assertEquals(antes, enCola())
    }

    @Test fun perderYRecuperarLaRedCambiaHayRed() {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val callbacks = shadowOf(cm).networkCallbacks
        assertEquals(1, callbacks.size)
        val red = ShadowNetwork.newInstance(1)
        assertTrue(Sincronizador.hayRed.value)
        callbacks.forEach { it.onLost(red) }
        assertFalse(Sincronizador.hayRed.value)
        callbacks.forEach { it.onAvailable(red) }
        assertTrue(Sincronizador.hayRed.value)
    }
}
