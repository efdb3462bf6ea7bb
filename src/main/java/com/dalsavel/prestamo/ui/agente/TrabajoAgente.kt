/*
 * Performs one check of the agent alerts through the same AvisosAgente.revisar call that the
 * service loop uses, but does not update any notification. An IOException returns retry so
 * WorkManager schedules the work again. Any other error returns success, so it is not repeated.
 */
package com.dalsavel.prestamo.ui.agente

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.dalsavel.prestamo.seguridad.EstadoAgente
import com.dalsavel.prestamo.seguridad.ModoAgente

import java.io.IOException

/**
 * Trabajo de respaldo que revisa los avisos del agente mientras el modo
 * agente está activo.
 */
class TrabajoAgente(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // When agent mode is inactive, it reports success without doing any work.
        if (ModoAgente.estado.value !is EstadoAgente.Activo) return Result.success()
        return try {
            AvisosAgente.revisar(
                applicationContext, ModoAgente.guardado(), ModoAgente.datos()
            )
            Result.success()
        } catch (_: IOException) {
            // Sin conexión: se reintenta.
            Result.retry()
        } catch (_: Exception) {
            // Otros errores no se reintentan.
            Result.success()
        }
    }
}
