/*
 * Shows a full-screen dialog that reads a QR code from the camera, from an image picked in the
 * gallery, or from clipboard text. All three sources pass the raw text to the local `recibido`
 * function. `recibido` opens it with `CodigoIpp.abrir` and hands the result to `onCodigo`, or
 * shows the `CodigoInvalido` message. `VistaCamara` binds a CameraX preview and frame analysis to
 * the screen's lifecycle and passes each frame to `analizar`, which runs ML Kit and closes the
 * frame. The dialog and its camera view each create their own QR-only ML Kit client and close it
 * when they leave composition.
 */
package com.dalsavel.prestamo.ui.components

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.dalsavel.prestamo.seguridad.CodigoInvalido
import com.dalsavel.prestamo.seguridad.CodigoIpp
import com.dalsavel.prestamo.ui.theme.Rojo

/**
 * Pantalla completa para escanear un código QR. Ofrece cámara, importar
 * imagen y un respaldo por portapapeles.
 *
 * La validación vive en [CodigoIpp.abrir]; aquí solo se capturan y muestran
 * los errores sin romper el escaneo.
 */
@Composable
fun EscanerCodigo(
    titulo: String,
    explicacion: String,
    onCodigo: (CodigoIpp) -> Unit,
    onCerrar: () -> Unit,
) {
    val context = LocalContext.current
    val portapapeles = LocalClipboardManager.current

    // When non-null, the message is shown in the red box below the viewfinder; `recibido` and the
    // import and paste handlers set it.
    var error by remember { mutableStateOf<String?>(null) }
    // Evita procesar varias veces un código una vez aceptado.
    var procesado by remember { mutableStateOf(false) }
    // Holds the last raw text that `CodigoIpp.abrir` rejected. The camera reports the same code on
    // frame after frame, so remembering it stops the same text from being parsed and reported
    // again on every frame.
    var ultimoRechazado by remember { mutableStateOf<String?>(null) }

    // Read once on first composition; afterwards only the permission launcher's result changes it,
    // which swaps the placeholder for the live camera.
    var conPermiso by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val pedirPermiso = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { concedido -> conPermiso = concedido }

    // Lector ML Kit acotado a QR.
    val lector = remember {
        BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build(),
        )
    }
    // Keyed on `Unit`, so the client is closed exactly once, when the dialog leaves composition.
    DisposableEffect(Unit) { onDispose { lector.close() } }

    // Drops input once a code has been accepted, or when it repeats the last rejected text. For
    // example, if the camera reads "A" and it is rejected, every later frame with "A" returns here
    // at once, while a different text "B" is still checked. `procesado` is set only after `abrir`
    // succeeds, so invalid input never locks the scanner.
    fun recibido(raw: String) {
        if (procesado || raw == ultimoRechazado) return
        try {
            val codigo = CodigoIpp.abrir(raw)
            procesado = true
            onCodigo(codigo)
        } catch (invalido: CodigoInvalido) {
            ultimoRechazado = raw
            error = invalido.message
        }
    }

    // Importar un pantallazo del QR desde la galería.
    val elegirImagen = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // `fromFilePath` throws on unreadable files; `runCatching` turns that into `null` so the
        // user gets a message instead of a crash.
        val imagen = runCatching { InputImage.fromFilePath(context, uri) }.getOrNull()
        if (imagen == null) {
            error = "No se pudo abrir esa imagen."
            return@rememberLauncherForActivityResult
        }
        // Cleared so that an image containing the previously rejected code is checked again and
        // its error shown, since the user picked it on purpose.
        ultimoRechazado = null
        lector.process(imagen)
            .addOnSuccessListener { codigos ->
                val raw = codigos.firstNotNullOfOrNull { it.rawValue }
                if (raw == null) {
                    error = "No se encontró un código QR en esa imagen."
                } else {
                    recibido(raw)
                }
            }
            .addOnFailureListener { error = "No se pudo leer la imagen." }
    }

    // Turning off the platform default width lets the `Surface` fill the screen; a back press or
    // outside dismissal and the close button both call `onCerrar`.
    Dialog(
        onDismissRequest = onCerrar,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF101418)) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .systemBarsPadding()
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Cabecera
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        titulo,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = onCerrar) {
                        Icon(Icons.Rounded.Close, contentDescription = "Cerrar", tint = Color.White)
                    }
                }
                Text(
                    explicacion,
                    color = Color.White.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.fillMaxWidth(),
                )

                Spacer(Modifier.height(20.dp))

                // Visor de cámara (o pedido de permiso) dentro de un marco de escaneo.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color.Black)
                        .border(BorderStroke(2.dp, Color.White.copy(alpha = 0.5f)), RoundedCornerShape(24.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // `VistaCamara` is composed only while permission is held; when it leaves
                    // composition its own dispose step unbinds the camera.
                    if (conPermiso) {
                        // A new lambda is passed on each recomposition; `VistaCamara` reads it
                        // through `rememberUpdatedState`, so the camera is not rebound.
                        VistaCamara(onCodigo = { recibido(it) })
                        // Encuadre de escaneo (mira).
                        Box(
                            modifier = Modifier
                                .fillMaxSize(0.7f)
                                .border(BorderStroke(3.dp, Color.White), RoundedCornerShape(18.dp)),
                        )
                    } else {
                        Column(
                            modifier = Modifier.padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Icon(
                                Icons.Rounded.QrCodeScanner,
                                contentDescription = null,
                                tint = Color.White,
                                modifier = Modifier.size(56.dp),
                            )
                            Spacer(Modifier.height(10.dp))
                            Text(
                                "Para escanear con la cámara, permite el acceso.",
                                color = Color.White,
                                textAlign = TextAlign.Center,
                            )
                            Spacer(Modifier.height(10.dp))
                            Button(onClick = { pedirPermiso.launch(Manifest.permission.CAMERA) }) {
                                Text("Permitir cámara")
                            }
                        }
                    }
                }

                // Error, visible y recuperable.
                error?.let {
                    Spacer(Modifier.height(12.dp))
                    Surface(shape = RoundedCornerShape(12.dp), color = Rojo.copy(alpha = 0.18f)) {
                        Text(
                            it,
                            color = Color.White,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(12.dp),
                        )
                    }
                }

                // Weighted spacer takes the remaining height, pushing the fallback buttons to the
                // bottom of the screen.
                Spacer(Modifier.weight(1f))

                // Respaldo: código copiado (p. ej. de WhatsApp).
                Text(
                    "¿Te llegó el código por WhatsApp?",
                    color = Color.White.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    FilledTonalButton(
                        onClick = {
                            elegirImagen.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                            )
                        },
                        modifier = Modifier.weight(1f).height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Text("Importar imagen")
                    }
                    // Clears `ultimoRechazado` first so that pasting a code that was rejected
                    // earlier is validated again and gives feedback.
                    FilledTonalButton(
                        onClick = {
                            val copiado = portapapeles.getText()?.text
                            ultimoRechazado = null
                            if (CodigoIpp.pareceCodigo(copiado)) {
                                // The `!!` relies on `pareceCodigo` returning false for a null
                                // clipboard text.
                                recibido(copiado!!)
                            } else {
                                error = "No hay un código copiado. Copia el texto que empieza con " +
                                    "IPP1. y vuelve a tocar aquí."
                            }
                        },
                        modifier = Modifier.weight(1f).height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Text("Pegar código")
                    }
                }
            }
        }
    }
}

/**
 * Vista previa CameraX conectada a ML Kit. Procesa cada fotograma y reporta el
 * primer QR que reconoce. Se une al ciclo de vida de la pantalla y se libera
 * sola al salir.
 */
@Composable
private fun VistaCamara(onCodigo: (String) -> Unit) {
    val context = LocalContext.current
    // The screen's lifecycle owner; binding the camera to it makes CameraX start and stop the
    // camera along with the screen.
    val vidaUtil = LocalLifecycleOwner.current
    // Usa siempre el callback más reciente sin reiniciar la vista.
    val alLeer by rememberUpdatedState(onCodigo)

    // Separate client for camera frames, released in this composable's own dispose step.
    val lector = remember {
        BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build(),
        )
    }
    // Kept so that `onDispose` can unbind the use cases this view bound. It stays null if the view
    // is disposed before the provider future completes.
    var proveedor by remember { mutableStateOf<ProcessCameraProvider?>(null) }
    // Set when the view leaves composition, so a provider that arrives later does not bind.
    var cerrado by remember { mutableStateOf(false) }
    // Order matters: `cerrado` is set before unbinding, so a provider listener that runs later
    // returns without binding. The ML Kit client is closed last.
    DisposableEffect(Unit) {
        onDispose {
            cerrado = true
            proveedor?.unbindAll()
            lector.close()
        }
    }

    // `factory` runs once per view instance, so the provider request and the listener are set up
    // only once.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { cont ->
            val vista = PreviewView(cont)
            val futuro = ProcessCameraProvider.getInstance(cont)
            futuro.addListener({
                // The provider arrives asynchronously; if the view has already been disposed,
                // binding now would leave the camera running with nothing to unbind it.
                if (cerrado) return@addListener
                // Inside the listener the future has already completed, so `get()` returns without
                // blocking.
                val unidad = futuro.get()
                proveedor = unidad
                val vistaPrevia = Preview.Builder().build().also {
                    it.setSurfaceProvider(vista.surfaceProvider)
                }
                // `STRATEGY_KEEP_ONLY_LATEST` drops frames that arrive while one is still open;
                // the next frame is delivered only after `analizar` closes the current
                // `ImageProxy`.
                val analisis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                // The analyzer runs on the main executor, so `alLeer` and the Compose state writes
                // inside `recibido` happen on the main thread.
                analisis.setAnalyzer(ContextCompat.getMainExecutor(context)) { imageProxy ->
                    analizar(lector, imageProxy) { alLeer(it) }
                }
                // `unbindAll` first removes any use cases already bound on the shared process-wide
                // provider; any exception from binding is caught and discarded.
                runCatching {
                    unidad.unbindAll()
                    unidad.bindToLifecycle(
                        vidaUtil,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        vistaPrevia,
                        analisis,
                    )
                }
            }, ContextCompat.getMainExecutor(context))
            vista
        },
    )
}

/**
 * Runs ML Kit on one camera frame and reports the first QR raw value it finds. The `ImageProxy` is
 * closed on every path: right away when there is no backing image, otherwise in the completion
 * listener after success or failure. A frame left open would stop the analyzer from receiving new
 * frames.
 */
@OptIn(ExperimentalGetImage::class)
private fun analizar(lector: BarcodeScanner, imageProxy: ImageProxy, alLeer: (String) -> Unit) {
    val imagen = imageProxy.image
    if (imagen == null) {
        imageProxy.close()
        return
    }
    // The rotation from the frame's metadata is passed along so that ML Kit reads the image
    // upright.
    lector.process(InputImage.fromMediaImage(imagen, imageProxy.imageInfo.rotationDegrees))
        .addOnSuccessListener { codigos ->
            val raw = codigos.firstNotNullOfOrNull { it.rawValue }
            // Each successful frame reports its code; repeats and codes that arrive after
            // acceptance are filtered out by `recibido`, not here.
            if (raw != null) alLeer(raw)
        }
        .addOnCompleteListener { imageProxy.close() }
}
