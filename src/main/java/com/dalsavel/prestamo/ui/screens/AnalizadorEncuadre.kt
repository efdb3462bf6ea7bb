/*
 * Checks camera frames of one side of an ID card and reports through alResultado whether it is
 * framed well enough to capture. At most one frame per 600 ms is examined. That frame is first
 * screened for brightness and sharpness, then passed to text recognition, whose block positions
 * and character count choose the message. Every path closes the frame so the camera keeps
 * delivering new ones.
 */
package com.dalsavel.prestamo.ui.screens

import android.os.SystemClock

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.google.mlkit.vision.common.InputImage
import com.dalsavel.prestamo.ui.components.LadoCedula

class AnalizadorEncuadre(
    private val lado: LadoCedula,
    private val alResultado: (EstadoEncuadre) -> Unit
) : ImageAnalysis.Analyzer {
    private val reconocedor = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    /**
     * Time of the last accepted frame in elapsed-realtime milliseconds. It is set before the light
     * checks, so a frame rejected for light also starts a new 600 ms wait.
     */
    private var ultimo = 0L

    @androidx.annotation.OptIn(markerClass = [androidx.camera.core.ExperimentalGetImage::class])
    override fun analyze(imagen: ImageProxy) {
        val ahora = SystemClock.elapsedRealtime()
        val media = imagen.image
        if (ahora - ultimo < 600L || media == null) {
            imagen.close(); return
        }
        ultimo = ahora

        // Antes del OCR se descartan los cuadros oscuros, con reflejo o borrosos.
        val luz = medirImagen(imagen)
        val brillo = luz.first
        val nitidez = luz.second
        if (brillo < LUZ_MINIMA) { alResultado(EstadoEncuadre(false, "Hay poca luz")); imagen.close(); return }
        if (brillo > LUZ_MAXIMA) { alResultado(EstadoEncuadre(false, "Hay demasiado brillo o reflejo")); imagen.close(); return }
        if (nitidez < NITIDEZ_MINIMA) { alResultado(EstadoEncuadre(false, "Mantén firme el celular")); imagen.close(); return }

        // At 90 or 270 degrees the upright width is the buffer height, so a 640x480 buffer turned
        // 90 gives 480.
        val anchoVisible = if (imagen.imageInfo.rotationDegrees == 90 || imagen.imageInfo.rotationDegrees == 270) imagen.height else imagen.width
        val img = InputImage.fromMediaImage(media, imagen.imageInfo.rotationDegrees)
        reconocedor.process(img)
            .addOnSuccessListener { texto ->
                var minX = Int.MAX_VALUE; var maxX = Int.MIN_VALUE
                for (blk in texto.textBlocks) {
                    val caja = blk.boundingBox ?: continue
                    minX = minOf(minX, caja.left); maxX = maxOf(maxX, caja.right)
                }
                // Horizontal span from the leftmost to the rightmost block edge, as a fraction of
                // that width. For example, edges at 60 and 420 over 480 give 0.75. With no boxed
                // blocks, minX stays above maxX and the result is 0.
                val anchoTexto = if (maxX > minX) (maxX - minX).toFloat() / anchoVisible else 0f
                val caracteres = texto.text.length
                // Checks run in order, so short text reports distance before coverage, and the
                // 40-character rule applies only to the reverse side.
                val estado = when {
                    caracteres < 15 -> EstadoEncuadre(false, "Acerca la cédula al marco")
                    anchoTexto < COBERTURA_MINIMA -> EstadoEncuadre(false, "Acércate un poco más")
                    lado == LadoCedula.REVERSO && caracteres < 40 -> EstadoEncuadre(false, "Muestra el reverso completo")
                    else -> EstadoEncuadre(true, "Cédula lista. Toca para capturar")
                }
                alResultado(estado)
            }
            .addOnCompleteListener { imagen.close() }
    }
}
