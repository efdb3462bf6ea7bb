package com.dalsavel.prestamo.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.BaseDePrueba
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.seguridad.Licencia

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

    fun cerrar(db: BaseDatos) {
        db.close()
        campo(BaseDatos::class.java, "instancia").set(null, null)
        Sesion.cerrar()
    }
}
