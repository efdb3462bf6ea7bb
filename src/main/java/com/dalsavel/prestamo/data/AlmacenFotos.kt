package com.dalsavel.prestamo.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

// Almacena las fotos de cédula en el almacenamiento interno de la app.
object AlmacenFotos {

    /**
     * mkdirs() runs on every call, so the folder is recreated if it was removed; its result is
     * ignored.
     */
    private fun carpeta(context: Context): File =
        File(context.filesDir, "cedulas").apply { mkdirs() }

    // Crea un archivo destino nuevo.
    fun nuevoArchivo(context: Context, prefijo: String): File {
        val ts = System.currentTimeMillis()
        return File(carpeta(context), "${prefijo}_$ts.jpg")
    }

    // Copia el contenido de un Uri al almacén interno; null si falla.
    fun copiarDesdeUri(context: Context, uri: Uri, prefijo: String): File? {
        return try {
            val dst = nuevoArchivo(context, prefijo)
            // When the resolver gives no stream, null is returned before FileOutputStream creates
            // any file.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(dst).use { output -> input.copyTo(output) }
            } ?: return null
            dst
        } catch (e: Exception) {
            null
        }
    }
}
