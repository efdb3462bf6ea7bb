package com.dalsavel.prestamo.actualizacion

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

// Worker (WorkManager) que revisa actualizaciones en segundo plano.
// Siempre termina con éxito, aunque la revisión falle.
class TrabajoActualizacion(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {
    override suspend fun doWork(): ListenableWorker.Result {
        // Failures are swallowed and success is always returned, so WorkManager never retries this
        // run because a check failed.
        runCatching { Actualizador.revisarEnSegundoPlano() }
        return ListenableWorker.Result.success()
    }
}
