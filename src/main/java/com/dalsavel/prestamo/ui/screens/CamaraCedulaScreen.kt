/*
 * Shows a full-screen back-camera preview for photographing one side of the ID card, and saves the
 * shot to a file passed to onFoto. The screen first secures the CAMERA permission; once it is
 * granted, an effect binds preview, capture and analysis use cases to the host lifecycle. Frame
 * results from AnalizadorEncuadre come back on the analysis thread and are posted to the main
 * thread as estado, which colours the guide frame, status pill and shutter. medirImagen computes
 * mean luminance and Laplacian variance over the central part of an image's Y plane.
 */
package com.dalsavel.prestamo.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.util.Size
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.dalsavel.prestamo.data.AlmacenFotos
import com.dalsavel.prestamo.ui.components.LadoCedula
import com.dalsavel.prestamo.ui.theme.verde
import java.io.File
import java.util.concurrent.Executors
import kotlin.Pair

/** Niveles de nitidez (varianza del Laplaciano) para aceptar la toma. */
internal const val NITIDEZ_MINIMA = 35.0

/** Rango de luz promedio (0..255) considerado aceptable. */
internal const val LUZ_MINIMA = 55.0
internal const val LUZ_MAXIMA = 225.0

/** Qué tanto del marco debe verse dentro de la imagen. */
internal const val COBERTURA_MINIMA = 0.45f

/**
 * Cámara para fotografiar una cara de la cédula dentro del marco, con control de nitidez y luz.
 */
@Composable
fun CamaraCedulaScreen(
    lado: LadoCedula,
    onFoto: (File) -> Unit,
    onCerrar: () -> Unit
) {
    val contexto = LocalContext.current
    // The hosting context must itself be a LifecycleOwner; otherwise this cast throws
    // ClassCastException as soon as the screen composes.
    val propietario = contexto as LifecycleOwner
    // Seeded from the current grant so an already-authorised user never sees the prompt; the
    // launcher callback below is the only other writer.
    var permiso by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(contexto, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val lanzadorPermiso = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedido -> permiso = concedido }
    // Keyed on Unit, so the system dialog is requested automatically only once per entry into the
    // composition; later attempts go through the "Dar permiso" button.
    LaunchedEffect(Unit) { if (!permiso) lanzadorPermiso.launch(Manifest.permission.CAMERA) }

    BackHandler(onBack = onCerrar)

    // Only the analyzer callback replaces this state; it drives the frame colour, the pill text
    // and the shutter colour.
    var estado by remember { mutableStateOf(EstadoEncuadre(listo = false, mensaje = "Apunta a la cédula")) }
    // Guards against double captures while a takePicture call is in flight.
    var tomando by remember { mutableStateOf(false) }
    var errorToma by remember { mutableStateOf<String?>(null) }

    val vistaPrevia = remember { PreviewView(contexto) }
    val captura = remember {
        ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .build()
    }
    // A single dedicated thread keeps frame analysis off the main thread and processes frames one
    // at a time.
    val analizador = remember { Executors.newSingleThreadExecutor() }
    val principal = remember { ContextCompat.getMainExecutor(contexto) }

    // Keyed on permiso, so when the permission flips to granted this effect is disposed and
    // re-run, and only then binds the camera.
    DisposableEffect(permiso) {
        val futuro = ProcessCameraProvider.getInstance(contexto)
        // Cleared in onDispose so a provider future that completes after the screen left does not
        // bind use cases to a dead composition.
        var activo = true
        if (permiso) {
            futuro.addListener({
                if (!activo) return@addListener
                try {
                    val proveedor = futuro.get()
                    val preview = Preview.Builder().build().also {
                        it.setSurfaceProvider(vistaPrevia.surfaceProvider)
                    }
                    val analisis = ImageAnalysis.Builder()
                        .setResolutionSelector(
                            ResolutionSelector.Builder()
                                .setResolutionStrategy(
                                    ResolutionStrategy(
                                        Size(1280, 720),
                                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                                    )
                                )
                                .build()
                        )
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                    // The analyzer runs on the background executor, but Compose state must be
                    // written on the main thread, hence the hop through principal.
                    analisis.setAnalyzer(analizador, AnalizadorEncuadre(lado) { e ->
                        principal.execute { estado = e }
                    })
                    // Clears any earlier binding, for example from a previous run of this effect,
                    // so the three use cases are not bound twice.
                    proveedor.unbindAll()
                    proveedor.bindToLifecycle(
                        propietario, CameraSelector.DEFAULT_BACK_CAMERA, preview, captura, analisis
                    )
                } catch (e: Exception) {
                    // Any failure while getting the provider or binding is reported through the
                    // status pill instead of crashing.
                    errorToma = "No se pudo abrir la cámara."
                }
            }, principal)
        }
        onDispose {
            activo = false
            // runCatching absorbs a failed provider future; get() blocks until the future
            // resolves.
            if (permiso) runCatching { futuro.get().unbindAll() }
        }
    }

    // Stops the analysis thread once the screen leaves composition, separately from camera
    // unbinding.
    DisposableEffect(Unit) { onDispose { analizador.shutdown() } }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        if (permiso) {
            AndroidView(factory = { vistaPrevia }, modifier = Modifier.fillMaxSize())

            // Marco guía oscureciendo lo de afuera; se vuelve verde cuando todo está bien.
            val colorMarco = if (estado.listo) verde else Color.White
            // The guide is 90% of the canvas width with a width-to-height ratio of 1.586, centred
            // and raised by 4% of the height; for a 1080×2000 canvas that gives 972×612.9 at left
            // 54 and top about 613.6.
            Canvas(modifier = Modifier.fillMaxSize()) {
                val w = size.width
                val h = size.height
                val ancho = w * 0.9f
                val alto = ancho / 1.586f
                val izquierda = (w - ancho) / 2f
                val arriba = (h - alto) / 2f - h * 0.04f
                val derecha = izquierda + ancho
                val abajo = arriba + alto
                val neblina = Color.Black.copy(alpha = 0.55f)
                // The four rectangles tile above, below, left and right of the frame, so only the
                // frame interior stays undimmed.
                drawRect(neblina, Offset.Zero, androidx.compose.ui.geometry.Size(w, arriba))
                drawRect(neblina, Offset(0f, abajo), androidx.compose.ui.geometry.Size(w, h - abajo))
                drawRect(neblina, Offset(0f, arriba), androidx.compose.ui.geometry.Size(izquierda, alto))
                drawRect(neblina, Offset(derecha, arriba), androidx.compose.ui.geometry.Size(w - derecha, alto))
                drawRoundRect(
                    color = colorMarco,
                    topLeft = Offset(izquierda, arriba),
                    size = androidx.compose.ui.geometry.Size(ancho, alto),
                    cornerRadius = CornerRadius(28f, 28f),
                    style = Stroke(width = 7f)
                )
            }

            // Barra superior.
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onCerrar) {
                    Icon(Icons.Default.Close, contentDescription = "Cancelar", tint = Color.White)
                }
                Text(
                    "${lado.etiqueta} de la cédula",
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
            }

            // Píldora de estado bajo la barra.
            val colorEstado = when {
                // A capture or camera error takes precedence over the analyzer's readiness, so red
                // wins even when estado.listo is true.
                errorToma != null -> Color(0xFFDC2626)
                estado.listo -> verde
                else -> Color.Black.copy(alpha = 0.65f)
            }
            Surface(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 72.dp),
                shape = RoundedCornerShape(50),
                color = colorEstado
            ) {
                // The error text replaces the analyzer message while errorToma is non-null;
                // starting a new shot clears it.
                Text(
                    text = errorToma ?: estado.mensaje,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // Botón de disparo (se enciende en verde cuando la imagen es apta).
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 32.dp)
                    .size(80.dp)
                    .border(4.dp, Color.White, CircleShape)
                    .padding(7.dp)
                    .clip(CircleShape)
                    .background(
                        if (estado.listo) verde else Color.White.copy(alpha = 0.85f)
                    )
                    .clickable(enabled = !tomando) {
                        // The shutter fires whether or not estado.listo is true; readiness only
                        // changes colours. tomando stays true after success, and only onError
                        // resets it.
                        tomando = true
                        errorToma = null
                        // A fresh file is requested per shot, named with the side's prefix, and it
                        // is the same object handed to onFoto on success.
                        val archivo = AlmacenFotos.nuevoArchivo(contexto, lado.prefijo)
                        val opciones = ImageCapture.OutputFileOptions.Builder(archivo).build()
                        // Callbacks run on the main executor, so writing tomando and errorToma
                        // there is allowed.
                        captura.takePicture(
                            opciones,
                            principal,
                            object : ImageCapture.OnImageSavedCallback {
                                override fun onImageSaved(resultado: ImageCapture.OutputFileResults) {
                                    onFoto(archivo)
                                }

                                override fun onError(exc: ImageCaptureException) {
                                    tomando = false
                                    errorToma = "No se pudo tomar la foto. Intenta otra vez."
                                }
                            }
                        )
                    }
            )
        } else {
            // Shown while permission is missing or denied; the camera is never bound in this
            // branch.
            Column(
                modifier = Modifier.align(Alignment.Center).padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    "Necesito permiso para usar la cámara y escanear la cédula.",
                    color = Color.White,
                    textAlign = TextAlign.Center
                )
                // Re-launches the request; the result updates permiso, which re-keys the camera
                // effect.
                Button(onClick = { lanzadorPermiso.launch(Manifest.permission.CAMERA) }) {
                    Text("Dar permiso")
                }
                TextButton(onClick = onCerrar) { Text("Cancelar") }
            }
        }
    }
}

/**
 * Mide luz y nitidez usando el plano Y (luminancia) en la zona central de la imagen, con paso 2.
 * La nitidez es la varianza del Laplaciano: a mayor valor, más detalle (más nítida).
 * Devuelve el promedio de luz (0..255) y la varianza del Laplaciano.
 */
internal fun medirImagen(imagen: ImageProxy): Pair<Double, Double> {
    // Only plane 0 (luminance) is read; sampling indexes it as one byte per pixel, with rows
    // rowStride bytes apart.
    val plano = imagen.planes[0]
    val buffer = plano.buffer
    val paso = plano.rowStride
    val ancho = imagen.width
    val alto = imagen.height

    // The window covers the middle two thirds horizontally and the middle half vertically; the
    // clamps keep x±1 and y±1 inside the image. For 1280×720 it spans x 213..1065 and y 180..539.
    val x0 = (ancho / 6).coerceAtLeast(2)
    val x1 = (ancho * 5 / 6).coerceAtMost(ancho - 2)
    val y0 = (alto / 4).coerceAtLeast(2)
    val y1 = (alto * 3 / 4).coerceAtMost(alto - 2)

    var suma = 0.0
    var sumaLap = 0.0
    var sumaLap2 = 0.0
    var n = 0
    var y = y0
    // Stepping by 2 in both axes reads a quarter of the window; for 1280×720 that is 427 columns
    // by 180 rows, so n = 76,860.
    while (y < y1) {
        var x = x0
        while (x < x1) {
            val i = y * paso + x
            val v = buffer.get(i).toInt() and 0xFF
            // Four-neighbour Laplacian: 4·centre minus up, down, left and right. A flat patch such
            // as centre 100 with neighbours 90, 110, 100, 100 yields 0, and edges yield large
            // magnitudes.
            val lap = (
                4 * v -
                    (buffer.get((y - 1) * paso + x).toInt() and 0xFF) -
                    (buffer.get((y + 1) * paso + x).toInt() and 0xFF) -
                    (buffer.get(i - 1).toInt() and 0xFF) -
                    (buffer.get(i + 1).toInt() and 0xFF)
                ).toDouble()
            suma += v
            sumaLap += lap
            sumaLap2 += lap * lap
            n++
            x += 2
        }
        y += 2
    }
    // An image too small for the window, such as width 3 where x0 = 2 and x1 = 1, samples nothing
    // and reports mid-grey light with zero sharpness.
    if (n == 0) return 128.0 to 0.0
    val luz = suma / n
    val media = sumaLap / n
    // Variance as E[lap²] − E[lap]², which needs only one pass over the samples.
    val varianza = sumaLap2 / n - media * media
    return luz to varianza
}
