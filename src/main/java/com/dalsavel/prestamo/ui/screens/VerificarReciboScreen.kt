/*
 * Builds a receipt verification screen that asks for camera permission, shows a full-screen
 * CameraX preview and sends every QR text it reads to VerificarViewModel.verificar on the main
 * thread. Permission state drives a DisposableEffect that binds a Preview and an ImageAnalysis use
 * case to the host lifecycle, and unbinds them when the permission changes or the screen leaves
 * composition. While vm.resultado is null a hint is shown. Once it holds a result, a dimmed
 * overlay shows a certificate whose icon, color and texts come from presentacion. The "verify
 * another" button hands control back to vm.reiniciar.
 */
package com.dalsavel.prestamo.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalsavel.prestamo.domain.ResultadoVerificacion
import com.dalsavel.prestamo.domain.Veredicto
import com.dalsavel.prestamo.ui.theme.amarillo
import com.dalsavel.prestamo.ui.theme.rojo
import com.dalsavel.prestamo.ui.theme.verde
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors

/**
 * Verificar recibo: se pide el permiso de cámara y, una vez dado, se monta la cámara (CameraX)
 * que pasa cada lectura del QR al [VerificarViewModel]; el resultado se muestra como
 * certificado visual.
 */
@Composable
fun VerificarReciboScreen(
    onVolver: () -> Unit,
    vm: VerificarViewModel = viewModel(),
) {
    val context = LocalContext.current
    // The cast requires the screen to be hosted by a Context that is also a LifecycleOwner, such
    // as a ComponentActivity; otherwise it throws ClassCastException. The camera is bound to this
    // owner, so it stops and resumes with that lifecycle.
    val owner = context as LifecycleOwner

    // The initial value is the current permission check, remembered so it is not re-read on each
    // recomposition; afterwards only the launcher result changes it.
    var permiso by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // Setting permiso from the dialog result changes the key of the camera DisposableEffect, which
    // is what starts the camera after a late grant.
    val pedirPermiso = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        permiso = it
    }
    // Keyed on Unit, so the dialog is requested at most once per entry into composition, and only
    // when the permission was missing at start.
    LaunchedEffect(Unit) { if (!permiso) pedirPermiso.launch(Manifest.permission.CAMERA) }

    // A single PreviewView instance is shared by the AndroidView factory and the Preview surface
    // provider, so the bound camera draws into the view that is on screen.
    val previewView = remember { PreviewView(context) }
    // A dedicated analysis thread keeps frame decoding off the main thread; it is created once and
    // shut down by the Unit-keyed effect below.
    val executor = remember { Executors.newSingleThreadExecutor() }
    val mainExecutor = remember { ContextCompat.getMainExecutor(context) }

    // Keyed on permiso: when it goes from false to true, the previous effect is disposed, with
    // nothing to unbind because it captured false, and a new one binds the camera.
    DisposableEffect(permiso) {
        val proveedorFuturo = ProcessCameraProvider.getInstance(context)
        // The provider future can complete after this effect has been disposed; activo is cleared
        // in onDispose so a late listener does not bind a camera to a screen that is gone.
        var activo = true
        if (permiso) {
            proveedorFuturo.addListener({
                if (!activo) return@addListener
                val proveedor = proveedorFuturo.get()
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                // KEEP_ONLY_LATEST drops older frames while the analyzer is busy, so analysis
                // never queues up behind slow decoding.
                val analisis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                // The callback arrives on the analysis thread, so the text is posted to the main
                // executor before vm.verificar, keeping view model state writes on the thread
                // Compose reads from.
                analisis.setAnalyzer(executor, AnalizadorQr { texto ->
                    mainExecutor.execute { vm.verificar(texto) }
                })
                // Clearing earlier bindings first lets a rebind with the same use case types go
                // through without conflicting with a previous session.
                proveedor.unbindAll()
                proveedor.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analisis)
            }, mainExecutor)
        }
        onDispose {
            activo = false
            // runCatching absorbs an exception from get() if the provider future failed; unbinding
            // is only attempted when this effect instance ran with permission.
            if (permiso) runCatching { proveedorFuturo.get().unbindAll() }
        }
    }
    // This effect is kept separate from the permission-keyed one so the analysis executor survives
    // permission changes and is shut down only when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { executor.shutdown() } }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        if (permiso) {
            // Vista previa de la cámara a pantalla completa.
            AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        } else {
            Text(
                "Necesito permiso de cámara para leer el código del recibo.",
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(24.dp),
            )
        }

        // Barra superior (sobre el visor negro).
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            IconButton(onClick = onVolver) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Volver", tint = Color.White)
            }
            Text(
                "Verificar recibo",
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // The aiming hint shows only until the view model holds a result; the overlay then takes
        // its place.
        if (vm.resultado == null) {
            Text(
                "Apunta la cámara al código QR del recibo",
                color = Color.White.copy(alpha = 0.85f),
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(24.dp),
            )
        }

        // Certificado visual con el resultado.
        vm.resultado?.let { r ->
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(20.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The overlay stays up for as long as vm.resultado is non-null; the button
                // delegates to vm.reiniciar.
                CertificadoRecibo(verificacion = r, onOtro = vm::reiniciar)
            }
        }
    }
}

/** Comprobante en pantalla: veredicto con color y, si vale, los datos del recibo. */
@Composable
private fun CertificadoRecibo(verificacion: ResultadoVerificacion, onOtro: () -> Unit) {
    val p = presentacion(verificacion.veredicto)
    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    // Remembered without a key, the timestamp is taken when the card first enters composition and
    // is not refreshed on later recompositions while the card is shown.
    val ahora = remember {
        LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(2.dp, Brush.linearGradient(listOf(p.color, p.color.copy(alpha = 0.3f)))),
    ) {
        // Vertical scrolling keeps the button reachable when a valid receipt has many fields on a
        // small screen.
        Column(
            Modifier
                .padding(22.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(p.icono, null, modifier = Modifier.size(64.dp), tint = p.color)
            Text(
                p.titulo,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                p.detalle,
                color = muted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Datos del recibo: solo cuando la firma fue válida (no mostramos lo de un falso).
            if (verificacion.veredicto == Veredicto.VALIDO) {
                HorizontalDivider()
                // Each entry of campos is destructured into a label and a value and laid out as
                // one row, in the order the collection yields them.
                verificacion.campos.forEach { (etiqueta, valor) ->
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The label takes all width left over after the value, which is
                        // right-aligned at its natural width, so long values push the label to
                        // wrap instead.
                        Text(
                            etiqueta,
                            color = muted,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(
                            valor,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.End,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                HorizontalDivider()
                // A null emitidoPor is shown as "-" rather than "null".
                Text(
                    "Emitido desde: ${verificacion.emitidoPor ?: "-"}",
                    color = muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The verification time and the reset button appear for every verdict, not only for
            // VALIDO.
            Text(
                "Verificado el $ahora",
                color = muted,
                style = MaterialTheme.typography.labelSmall,
            )
            Button(
                onClick = onOtro,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(14.dp),
            ) { Text("Verificar otro recibo", fontWeight = FontWeight.SemiBold) }
        }
    }
}

/**
 * Groups the visual attributes that differ per verdict, so CertificadoRecibo stays free of
 * branching on the verdict itself.
 */
private data class Presentacion(
    val icono: ImageVector,
    val color: Color,
    val titulo: String,
    val detalle: String,
)

/**
 * Used as an expression with no else branch, this when must cover every Veredicto value. A new
 * value therefore fails to compile until it gets a presentation here. For example,
 * LLAVE_NO_REGISTRADA yields the amarillo help icon and the "sync to verify" text.
 */
private fun presentacion(v: Veredicto): Presentacion = when (v) {
    Veredicto.VALIDO -> Presentacion(
        Icons.Rounded.Verified, verde,
        "Recibo auténtico",
        "Firmado por un dispositivo registrado. Los datos no han sido alterados.",
    )
    Veredicto.FALSO -> Presentacion(
        Icons.Rounded.Cancel, rojo,
        "Recibo falso o alterado",
        "La firma no coincide. No confíe en este comprobante.",
    )
    Veredicto.LLAVE_NO_REGISTRADA -> Presentacion(
        Icons.Rounded.HelpOutline, amarillo,
        "No se puede comprobar aquí",
        "El dispositivo que emitió este recibo no está registrado en este celular. " +
            "Se podrá verificar al sincronizar.",
    )
    Veredicto.REVOCADA -> Presentacion(
        Icons.Rounded.Block, rojo,
        "Dispositivo revocado",
        "Este recibo fue emitido desde un dispositivo que el administrador revocó.",
    )
}
