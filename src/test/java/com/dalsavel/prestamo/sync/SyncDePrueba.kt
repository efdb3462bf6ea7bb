package com.dalsavel.prestamo.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.BaseDePrueba
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.seguridad.EstadoLicencia
import com.dalsavel.prestamo.seguridad.Licencia
import com.dalsavel.prestamo.ui.screens.PantallaDePrueba
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * La base en memoria de BaseDePrueba puesta como la instancia que da BaseDatos.obtener, y el
 * sincronizador arrancado de nuevo en esta aplicación (WorkManager de prueba, licencia sin vincular).
 */
object SyncDePrueba {
    private fun campo(clase: Class<*>, nombre: String) =
        clase.getDeclaredField(nombre).apply { isAccessible = true }

    fun iniciar(): BaseDatos {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val db = BaseDePrueba.abrir()
        campo(BaseDatos::class.java, "instancia").set(null, db)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        Licencia.iniciar(ctx)
        campo(Sincronizador::class.java, "iniciado").setBoolean(null, false)
        Sincronizador.iniciar(ctx)
        return db
    }

    /**
     * Detrás de la licencia, desde la prueba: el registro del vínculo guardado como lo deja
     * PantallaDePrueba.vincular (dirección [url], equipo [disp], sin licencia firmada) y Licencia puesta en
     * su estado activo. Nada del producto pasa la comprobación; el próximo evaluar() la deja caer.
     */
    @Suppress("UNCHECKED_CAST")
    fun conLicencia(url: String, disp: Long = 7L) {
        PantallaDePrueba.vincular(url, disp)
        val ahora = System.currentTimeMillis()
        (campo(Licencia::class.java, "_estado").get(Licencia) as MutableStateFlow<EstadoLicencia>).value =
            EstadoLicencia.Activa(72, ahora, ahora + 30 * 86_400_000L, ahora + 33 * 86_400_000L, "Negocio de prueba", "CL-1")
    }

    fun cerrar(db: BaseDatos) {
        // Sin vínculo ni versión de descarga para la próxima prueba de este proceso.
        PantallaDePrueba.preferencias(Sincronizador).edit().clear().commit()
        PantallaDePrueba.desvincular()
        db.close()
        campo(BaseDatos::class.java, "instancia").set(null, null)
        Sesion.cerrar()
    }
}
