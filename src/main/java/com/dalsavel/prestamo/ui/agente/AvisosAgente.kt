package com.dalsavel.prestamo.ui.agente

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.dalsavel.prestamo.MainActivity
import com.dalsavel.prestamo.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Avisos de estado para el AGENTE, en el celular del agente:
 *   - "Cliente aprobado": el distribuidor aprobó uno de los negocios que registró;
 *     el aviso ofrece "Enviar código" para enviarle el código de activación por WhatsApp.
 *   - "Plan aprobado": el distribuidor aprobó un plan para un cliente.
 *   - "Cliente activado": un cliente pasó de prueba a plan de pago.
 *   - "Solicitud no aprobada": el distribuidor rechazó un negocio → aviso con el motivo
 *     para corregir los datos y volver a registrarlo.
 *
 * Canal propio (agente_clientes). Se detecta el cambio comparando el listado anterior
 * contra el nuevo.
 */
object AvisosAgente {

    private const val GRUPO = "ipp_agente"
    private const val CANAL_CLIENTES = "agente_clientes"

    /** Extra del Intent: id de la solicitud a abrir al tocar el aviso. */
    const val EXTRA_SOLICITUD = "abrir_solicitud"

    /** Solicitud a abrir al tocar un aviso; null cuando no hay ninguna pendiente. */
    private val _abrir = MutableStateFlow<Long?>(null)
    val abrir: StateFlow<Long?> = _abrir.asStateFlow()
    fun abierta() { _abrir.value = null }
    fun desdeIntent(intent: android.content.Intent?) {
        val id = intent?.getLongExtra(EXTRA_SOLICITUD, 0L) ?: 0L
        // The extra is removed once read, so the same Intent handed over again does not reopen the
        // request. Only ids above 0 count, because 0 is the default when the extra is missing.
        if (id > 0) { _abrir.value = id; intent?.removeExtra(EXTRA_SOLICITUD) }
    }

    // Paleta de las insignias.
    private const val VERDE = 0xFF16A34A.toInt()
    private const val VERDE2 = 0xFF22C55E.toInt()
    private const val ROJO = 0xFFDC2626.toInt()
    private const val NARANJA = 0xFFF97316.toInt()
    private const val AZUL = 0xFF3B5BDB.toInt()
    private const val MORADO = 0xFF8B5CF6.toInt()
    private const val TRABAJO = "agente_revisar"

    /** Crea el canal de avisos del agente. */
    fun crearCanales(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val clientes = NotificationChannel(CANAL_CLIENTES, "Clientes aprobados", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Cuando tu distribuidor aprueba o rechaza un cliente que registraste"
            enableLights(true); lightColor = VERDE; enableVibration(true)
        }
        nm!!.createNotificationChannel(clientes)
    }

    /**
     * Programa la revisión periódica del agente cada 15 minutos, con red.
     * KEEP no reinicia si ya está programada; [cancelar] la quita.
     */
    fun programar(ctx: Context) {
        crearCanales(ctx)
        // 15 minutes is the shortest period WorkManager allows for periodic work.
        val req = PeriodicWorkRequestBuilder<TrabajoAgente>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(TRABAJO, ExistingPeriodicWorkPolicy.KEEP, req)
    }

    /** Cancela la revisión y quita los avisos mostrados. */
    fun cancelar(ctx: Context) {
        WorkManager.getInstance(ctx).cancelUniqueWork(TRABAJO)
        // cancelAll removes every notification of the app, not only the ones on this channel.
        NotificationManagerCompat.from(ctx).cancelAll()
    }

    /**
     * Compara el último listado conocido con el nuevo y muestra el estado FINAL de
     * cada solicitud que cambió. Sin listado anterior no se avisa nada.
     */
    fun revisar(ctx: Context, antes: JSONObject?, ahora: JSONObject) {
        // On the first pass there is nothing to compare against, so no notification is shown.
        // Without this check, every request that is already approved or rejected would be
        // announced at once.
        if (antes == null) return
        val viejas = mapa(antes.optJSONArray("solicitudes")) { it.optLong("id") to it.optString("estado") }
        porCada(ahora.optJSONArray("solicitudes")) { s ->
            val estado = s.optString("estado")
            if (estado != "APROBADA" && estado != "RECHAZADA") return@porCada
            // A request id missing from the previous listing reads as null, which never equals a
            // status. So a request that shows up already approved or rejected still gets a
            // notification.
            if (viejas[s.optLong("id")] == estado) return@porCada   // no cambió
            // Mensaje según el TIPO: aprobar un negocio = cliente listo para enviar el
            // código; aprobar un plan = plan ya activo en sus celulares.
            when {
                // Rejection is checked before the type, so a rejected PLAN request gets the
                // rejection notice and not the plan notice.
                estado == "RECHAZADA" -> solicitudRechazada(ctx, s)
                s.optString("tipo") == "PLAN" -> planAprobado(ctx, s)
                else -> clienteAprobado(ctx, s)
            }
        }
        // Clientes ACTIVADOS: estaba en prueba (demo) en el listado anterior y ahora tiene
        // plan de pago.
        val clientesViejos = mapa(antes.optJSONArray("clientes")) { it.optLong("id") to it.optBoolean("demo") }
        porCada(ahora.optJSONArray("clientes")) { c ->
            if (clientesViejos[c.optLong("id")] == true && !c.optBoolean("demo")) clienteActivado(ctx, c)
        }
    }

    private fun <K, V> mapa(a: JSONArray?, f: (JSONObject) -> Pair<K, V>): Map<K, V> {
        if (a == null) return emptyMap()
        // If an id appears twice, the last entry wins. getJSONObject throws if an element is not
        // an object.
        return (0 until a.length()).associate { f(a.getJSONObject(it)) }
    }
    private fun porCada(a: JSONArray?, f: (JSONObject) -> Unit) {
        if (a == null) return
        for (i in 0 until a.length()) f(a.getJSONObject(i))
    }

    private fun dinero(v: Double): String = "RD$ " + String.format(Locale.US, "%,.2f", v)
    private fun plan(meses: Int): String = when (meses) { 0 -> "Prueba gratis"; 1 -> "1 mes"; else -> "$meses meses" }

    private fun clienteAprobado(ctx: Context, s: JSONObject) {
        val id = s.optLong("id")
        val negocio = s.optString("negocio")
        // org.json's optString returns the text "null" for a JSON null, so that text is treated as
        // empty.
        val cliente = s.optString("cliente").let { if (it == "null") "" else it }
        val texto = buildString {
            append("$negocio ya es tu cliente")
            if (cliente.isNotBlank()) append(" ($cliente)")
            append(".\nPlan: ${plan(s.optInt("meses"))}")
            s.optString("responsable").takeIf { it.isNotBlank() }?.let { append(" · Responsable: $it") }
            append("\n\nToca para enviarle su código de activación por WhatsApp.")
        }
        val abrir = intentApp(ctx, id)
        val n = NotificationCompat.Builder(ctx, CANAL_CLIENTES)
            .setSmallIcon(R.drawable.ic_aviso_estrella)
            .setLargeIcon(insignia(ctx, R.drawable.ic_aviso_check, VERDE, VERDE2))
            .setColor(VERDE)
            .setColorized(false)
            .setContentTitle("¡Felicidades! Cliente aprobado")
            .setContentText("$negocio ya es tu cliente · ${plan(s.optInt("meses"))}")
            .setSubText(cliente.ifBlank { null })
            .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setContentIntent(abrir)
            .addAction(R.drawable.ic_aviso_enviar, "Enviar código", abrir)
            .setAutoCancel(true).setGroup(GRUPO)
        // This uses the same id as solicitudRechazada, so a later status for the same request
        // replaces the earlier notice. For example, request 42 gets notification 1000042. toInt
        // keeps only the low 32 bits of large ids.
        mostrar(ctx, (1_000_000 + id).toInt(), n)
    }

    /** Id FIJO por cliente: si hay dos avisos del mismo cliente, el segundo REEMPLAZA
     *  al primero y solo queda el estado final. */
    private fun idCliente(codigo: String): Int = 5_000_000 + (codigo.hashCode() and 0xFFFFF)

    /** Plan que el distribuidor APROBÓ a un cliente. */
    private fun planAprobado(ctx: Context, s: JSONObject) {
        val negocio = s.optString("negocio")
        val cliente = s.optString("cliente").let { if (it == "null") "" else it }
        val planNombre = s.optString("plan").let { if (it.isBlank() || it == "null") "nuevo" else it }
        val n = NotificationCompat.Builder(ctx, CANAL_CLIENTES)
            .setSmallIcon(R.drawable.ic_aviso_estrella)
            .setLargeIcon(insignia(ctx, R.drawable.ic_aviso_check, VERDE, AZUL))
            .setColor(VERDE)
            .setContentTitle("¡Plan aprobado!")
            .setContentText("$negocio ya tiene el plan $planNombre")
            .setSubText(cliente.ifBlank { null })
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "Tu distribuidor aprobó el plan $planNombre para $negocio" +
                    (if (cliente.isNotBlank()) " ($cliente)" else "") + ".\nYa está activo en sus teléfonos."))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(intentApp(ctx, 0L))
            .setAutoCancel(true).setGroup(GRUPO)
        mostrar(ctx, idCliente(cliente.ifBlank { negocio }), n)
    }

    /** El cliente PASÓ DE PRUEBA a plan de pago. */
    private fun clienteActivado(ctx: Context, c: JSONObject) {
        val negocio = c.optString("negocio")
        val codigo = c.optString("codigo")
        // pagado_hasta is read as epoch milliseconds. A missing field reads as 0.
        val hasta = SimpleDateFormat("d 'de' MMMM yyyy", Locale("es", "DO"))
            .format(Date(c.optLong("pagado_hasta")))
        val n = NotificationCompat.Builder(ctx, CANAL_CLIENTES)
            .setSmallIcon(R.drawable.ic_aviso_estrella)
            .setLargeIcon(insignia(ctx, R.drawable.ic_aviso_estrella, AZUL, MORADO))
            .setColor(AZUL)
            .setContentTitle("¡Cliente activado!")
            .setContentText("$negocio pasó de prueba a plan de pago")
            .setSubText(codigo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "$negocio ($codigo) ya no está en prueba: ahora tiene un plan de pago activo.\n" +
                    "Pagado hasta el $hasta."))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(intentApp(ctx, 0L))
            .setAutoCancel(true).setGroup(GRUPO)
        mostrar(ctx, idCliente(codigo), n)
    }

    private fun solicitudRechazada(ctx: Context, s: JSONObject) {
        val negocio = s.optString("negocio")
        val motivo = s.optString("motivo").takeIf { it.isNotBlank() && it != "null" }
        val n = NotificationCompat.Builder(ctx, CANAL_CLIENTES)
            .setSmallIcon(R.drawable.ic_aviso_cerrar)
            .setLargeIcon(insignia(ctx, R.drawable.ic_aviso_cerrar, ROJO, NARANJA))
            .setColor(ROJO)
            .setContentTitle("Solicitud no aprobada")
            .setContentText(negocio + (motivo?.let { " · $it" } ?: ""))
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "Tu distribuidor no aprobó a $negocio." +
                    (motivo?.let { "\nMotivo: $it" } ?: "") +
                    "\n\nPuedes corregir los datos y registrarlo otra vez."))
            .setContentIntent(intentApp(ctx, 0L))
            .setAutoCancel(true).setGroup(GRUPO)
        mostrar(ctx, (1_000_000 + s.optLong("id")).toInt(), n)
    }

    private fun intentApp(ctx: Context, solicitud: Long): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java).apply {
            // SINGLE_TOP reuses a MainActivity that is already on top, which receives the Intent
            // as a new one. That is why desdeIntent can be called with a later Intent.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (solicitud > 0) putExtra(EXTRA_SOLICITUD, solicitud)
        }
        // The request code is the request id, so each request keeps its own extra under
        // FLAG_UPDATE_CURRENT. All notices without a request share code 0. FLAG_IMMUTABLE is
        // required from API 31.
        return PendingIntent.getActivity(ctx, solicitud.toInt(), i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun mostrar(ctx: Context, id: Int, b: NotificationCompat.Builder) {
        // Without the permission on API 33 and above, the notice is dropped silently.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        // Creating a channel that already exists does nothing, so the user's channel settings are
        // kept. This also ensures the channel exists even when programar never ran in this
        // process.
        crearCanales(ctx)
        try { NotificationManagerCompat.from(ctx).notify(id, b.setWhen(System.currentTimeMillis()).setShowWhen(true).build()) }
        catch (_: SecurityException) { /* sin permiso: se omite */ }
    }

    /** Insignia circular a color con un drawable blanco encima (large icon de la notificación). */
    private fun insignia(ctx: Context, icono: Int, c1: Int, c2: Int): Bitmap {
        val dens = ctx.resources.displayMetrics.density
        // The badge is 64 dp, but never less than 96 px. For example, density 1.0 gives 64 px,
        // raised to 96, and density 3.0 gives 192 px.
        val size = (64 * dens).toInt().coerceAtLeast(96)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = LinearGradient(0f, 0f, size.toFloat(), size.toFloat(), c1, c2, Shader.TileMode.CLAMP) }
        c.drawCircle(size / 2f, size / 2f, size / 2f, p)
        // The drawable is mutated before tinting so the white tint does not change other uses of
        // the same drawable.
        ContextCompat.getDrawable(ctx, icono)?.mutate()?.let { d ->
            d.setTint(0xFFFFFFFF.toInt())
            // A 25% pad on each side keeps the icon in the middle half. For example, with size 192
            // the bounds run from 48 to 144.
            val pad = (size * 0.25f).toInt()
            d.setBounds(pad, pad, size - pad, size - pad)
            d.draw(c)
        }
        return bmp
    }
}
