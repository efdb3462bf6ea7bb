package com.dalsavel.prestamo.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dalsavel.prestamo.seguridad.Licencia

/**
 * Trabajo en segundo plano del sincronizador.
 */
class TrabajoSincronizacion(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // Renueva la licencia antes de sincronizar.
        Licencia.iniciar(applicationContext)
        Sincronizador.iniciar(applicationContext)
        Licencia.renovar()
        Sincronizador.sincronizar()
        // An exception from any call above ends the work as failed; otherwise it always reports
        // success.
        return Result.success()
    }
}
