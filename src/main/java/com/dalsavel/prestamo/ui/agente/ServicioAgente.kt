/*
 * Keeps a silent, ongoing notification on screen while agent mode is active, and uses it to show
 * the result of the latest check. onCreate creates the channel, puts the service in the
 * foreground, and then launches ciclo on an IO scope that onDestroy cancels. Each pass loads the
 * saved config and agent data, hands them to AvisosAgente.revisar, and sets ultima and detalle.
 * avisoFijo reads those two fields whenever it rebuilds the notification. The companion functions
 * start or stop the service from elsewhere and report whether the app is exempt from battery
 * optimizations.
 */
package com.dalsavel.prestamo.ui.agente

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.dalsavel.prestamo.MainActivity
import com.dalsavel.prestamo.R
import com.dalsavel.prestamo.seguridad.EstadoAgente
import com.dalsavel.prestamo.seguridad.ModoAgente

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Servicio en primer plano del modo agente. Muestra un aviso fijo silencioso
 * y revisa los datos del agente cada 90 segundos (180 si no hay conexión).
 */
class ServicioAgente : Service() {

    /**
     * SupervisorJob keeps a failed child from cancelling the scope; cancelling the scope in
     * onDestroy ends ciclo through its isActive check and its delay.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Time of the last successful check in epoch milliseconds; 0 means no check has succeeded yet,
     * so avisoFijo leaves the time out.
     */
    private var ultima: Long = 0
    /**
     * Text shown in the notification; it holds this placeholder until the first pass finishes.
     */
    private var detalle = "Revisando…"

    override fun onCreate() {
        super.onCreate()
        crearCanal()
        AvisosAgente.crearCanales(this) // canales de los avisos del agente
        // Must run after crearCanal because the notification posts to CANAL_FIJO; on API 34 and
        // above the special-use type is passed, below that 0.
        ServiceCompat.startForeground(
            this, ID_FIJO, avisoFijo(),
            if (Build.VERSION.SDK_INT >= 34)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0,
        )
        scope.launch { ciclo() }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and onCreate then
     * starts the loop again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        START_STICKY

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun ciclo() {
        while (scope.isActive) {
            // Checked on every pass, so leaving agent mode stops the service within one wait
            // interval.
            if (ModoAgente.estado.value !is EstadoAgente.Activo) {
                stopSelf(); return
            }
            // The try block yields the wait before the next pass: 90 s after success or a
            // non-network error, 180 s after an IOException.
            val espera = try {
                val cfg = ModoAgente.guardado()
                val datos = ModoAgente.datos()
                AvisosAgente.revisar(this, cfg, datos)
                ultima = System.currentTimeMillis()
                // A missing saldo object or pendiente field gives 0.0; for example, 1234.5 shows
                // as "Por cobrar RD$ 1,234.50".
                val pend = datos.optJSONObject("saldo")
                    ?.optDouble("pendiente", 0.0) ?: 0.0
                detalle = "Por cobrar RD$ ${"%,.2f".format(Locale.US, pend)}"
                INTERVALO_MS
            } catch (_: IOException) {
                detalle = "Sin conexión, se reintentará"
                INTERVALO_SIN_RED_MS
            } catch (ex: Exception) {
                detalle = ex.message ?: "No se pudo revisar"
                INTERVALO_MS
            }
            // Runs after every pass, whether it succeeded or failed, so the notification always
            // shows the latest outcome.
            actualizarAvisoFijo()
            delay(espera)
        }
    }

    private fun crearCanal() {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CANAL_FIJO, "Servicio del agente",
                NotificationManager.IMPORTANCE_MIN).apply {
                description = "Aviso fijo mientras la app revisa clientes, " +
                    "comisiones y pagos"
                setShowBadge(false)
            }
        )
    }

    private fun avisoFijo(): Notification {
        val abrir = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // For example, a check at 15:05 appends " · 3:05 p. m." in the Dominican Spanish locale.
        val hora = if (ultima > 0)
            " · " + SimpleDateFormat("h:mm a", Locale("es", "DO")).format(Date(ultima))
        else ""
        return NotificationCompat.Builder(this, CANAL_FIJO)
            .setSmallIcon(R.drawable.ic_aviso_estrella)
            .setColor(0xFF3B5BDB.toInt())
            .setContentTitle("Avisos del agente activos")
            .setContentText("$detalle$hora")
            .setOngoing(true).setSilent(true).setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(
                NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(abrir)
            .build()
    }

    private fun actualizarAvisoFijo() {
        try {
            // Reuses ID_FIJO, so the update replaces the foreground notification instead of adding
            // a new one; a SecurityException is ignored and the loop continues.
            NotificationManagerCompat.from(this).notify(ID_FIJO, avisoFijo())
        } catch (_: SecurityException) {}
    }

    companion object {
        private const val CANAL_FIJO = "agente_servicio"
        private const val ID_FIJO = 4000001
        private const val INTERVALO_MS = 90_000L
        private const val INTERVALO_SIN_RED_MS = 180_000L

        fun iniciar(ctx: Context) {
            // Does nothing unless agent mode is active, and any exception from the start request
            // is swallowed.
            if (ModoAgente.estado.value !is EstadoAgente.Activo) return
            try {
                ContextCompat.startForegroundService(
                    ctx, Intent(ctx, ServicioAgente::class.java))
            } catch (_: Exception) {}
        }

        fun detener(ctx: Context) {
            ctx.stopService(Intent(ctx, ServicioAgente::class.java))
        }

        /** ¿La app está exenta de las optimizaciones de batería? */
        fun sinRestriccionBateria(ctx: Context): Boolean =
            ctx.getSystemService(PowerManager::class.java)
                ?.isIgnoringBatteryOptimizations(ctx.packageName) ?: false
    }
}
