package com.dalsavel.prestamo.ui.components

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalsavel.prestamo.impresion.LogoTermico
import com.dalsavel.prestamo.impresion.QrBitmap
import com.dalsavel.prestamo.ui.theme.verde
import java.io.File

/** Autoridad del FileProvider del manifiesto (comparte cache/exportes). */
private const val AUTORIDAD = "com.dalsavel.prestamo.archivos"

/**
 * Hoja del recibo tras un cobro: el papel, imprimir, enviar por WhatsApp, imprimir y enviar,
 * compartir con otra app y cerrar.
 */
@Composable
fun ReciboSheet(ids: List<Long>, onCerrar: () -> Unit) {
    // Un view model por pago: la hoja de cada cobro abre en su recibo, sin el mensaje de otro.
    val vm: ReciboViewModel = viewModel(key = "recibo-$ids")
    val context = LocalContext.current
    LaunchedEffect(ids) { vm.cargar(ids) }
    val c by vm.config.collectAsState()
    val d = vm.datos
    val firma = vm.firma
    // El sello se dibuja al ancho del cabezal, como en el papel.
    val qr = remember(firma, c.anchoMm) {
        firma?.let { QrBitmap.sello(it, LogoTermico.anchoPx(c.anchoMm)).asImageBitmap() }
    }

    // Abre entera: el papel y los botones no caben en media pantalla.
    ModalBottomSheet(onDismissRequest = onCerrar, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Pago registrado", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            if (d == null) {
                CircularProgressIndicator()
            } else {
                PapelRecibo(c, d, firma, qr, maxWidth = 360.dp, onConfigCambiada = null)
                vm.mensaje?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { vm.imprimir(c, d) },
                        enabled = !vm.imprimiendo,
                        modifier = Modifier.weight(1f).height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        content = reciboSheetImprimirContent,
                    )
                    Button(
                        onClick = { vm.enviar(context, c, d, porWhatsApp = true) },
                        enabled = !vm.preparando,
                        modifier = Modifier.weight(1f).height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = verde),
                        content = reciboSheetWhatsAppContent,
                    )
                }
                OutlinedButton(
                    onClick = { vm.enviar(context, c, d, porWhatsApp = true, imprimirAntes = true) },
                    enabled = !vm.imprimiendo && !vm.preparando,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    content = reciboSheetImprimirYEnviarContent,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = { vm.enviar(context, c, d, porWhatsApp = false) },
                        enabled = !vm.preparando,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        content = reciboSheetOtraAppContent,
                    )
                    TextButton(onClick = onCerrar, modifier = Modifier.weight(1f), content = reciboSheetCerrarContent)
                }
            }
        }
    }
}

/** Intención de enviar la imagen del recibo, con permiso de lectura para quien la reciba. */
private fun envioImagen(context: Context, archivo: File, texto: String): Intent {
    val uri = FileProvider.getUriForFile(context, AUTORIDAD, archivo)
    // El permiso de lectura cubre el ClipData, no los extras: la misma URI va en los dos.
    return Intent(Intent.ACTION_SEND)
        .setType("image/jpeg")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_TEXT, texto)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .apply { clipData = ClipData.newRawUri("", uri) }
}

/**
 * Manda la imagen del recibo por WhatsApp (normal y después Business) a la conversación del
 * cliente; sin WhatsApp, abre el selector de apps.
 */
fun enviarWhatsApp(context: Context, archivo: File, texto: String, telefono: String) {
    val envio = envioImagen(context, archivo, texto)
    telefonoWhatsApp(telefono)?.let { envio.putExtra("jid", "$it@s.whatsapp.net") }
    for (paquete in listOf("com.whatsapp", "com.whatsapp.w4b")) {
        try {
            context.startActivity(Intent(envio).setPackage(paquete))
            return
        } catch (_: ActivityNotFoundException) {
            // probar el siguiente
        }
    }
    compartirImagen(context, archivo, texto)
}

/** Comparte la imagen del recibo con la app que elija el usuario. */
fun compartirImagen(context: Context, archivo: File, texto: String) {
    context.startActivity(Intent.createChooser(envioImagen(context, archivo, texto), "Enviar recibo"))
}
