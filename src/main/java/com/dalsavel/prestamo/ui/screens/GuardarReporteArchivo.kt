/*
 * Copies a local report file to the destination behind the given content URI.
 */
package com.dalsavel.prestamo.ui.screens

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream

internal suspend fun guardarReporteArchivo(context: Context, uri: Uri, archivo: File) {
    // If the resolver returns no stream, nothing is written and no error is raised.
    context.contentResolver.openOutputStream(uri)?.use { out ->
        FileInputStream(archivo).use { origen -> origen.copyTo(out) }
    }
}
