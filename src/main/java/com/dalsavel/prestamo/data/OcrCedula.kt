/*
 * Turns a photo file into recognized text. The file is decoded on the IO dispatcher at reduced
 * size and rotated upright from its EXIF orientation. It is then passed to one lazily created ML
 * Kit Latin recognizer, whose Task is awaited as a suspending call. Any failure yields "", but
 * cancellation is rethrown.
 */
package com.dalsavel.prestamo.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Lee el texto de la foto de un documento con ML Kit.
 */
object OcrCedula {

    private val reconocedor by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    suspend fun leerTexto(context: Context, archivo: File): String {
        return try {
            val bitmap = withContext(Dispatchers.IO) { cargarBitmap(archivo) } ?: return ""
            // Rotation 0 because cargarBitmap already rotated the pixels.
            val image = InputImage.fromBitmap(bitmap, 0)
            esperar(reconocedor.process(image)).text
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            ""
        }
    }

    /** Reduce la imagen (evita OOM) y aplica la rotación EXIF. */
    private fun cargarBitmap(archivo: File, maxLado: Int = 2400): Bitmap? {
        // Bounds-only decode fills outWidth/outHeight without allocating pixels.
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(archivo.path, opt)
        var muestra = 1
        // Power-of-two sampling, e.g. 4000x3000 with maxLado 2400: 4000/1 > 2400, 4000/2 = 2000
        // stops, so muestra = 2.
        while (maxOf(opt.outWidth, opt.outHeight) / muestra > maxLado) muestra *= 2

        val bitmap = BitmapFactory.decodeFile(
            archivo.path, BitmapFactory.Options().apply { inSampleSize = muestra }
        ) ?: return null

        val grados = when (
            ExifInterface(archivo.path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
            )
        ) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
        if (grados == 0) return bitmap
        val matriz = Matrix().apply { postRotate(grados.toFloat()) }
        // For 90 and 270 the copy has width and height swapped; true filters while rotating.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matriz, true)
    }

    /**
     * Resumes with the task's result or throws its exception.
     */
    private suspend fun <T> esperar(task: Task<T>): T =
        suspendCancellableCoroutine { cont ->
            task.addOnSuccessListener { cont.resume(it) }
            task.addOnFailureListener { cont.resumeWithException(it) }
        }
}
