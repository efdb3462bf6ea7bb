package com.dalsavel.prestamo.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Decodificación de mapa de bits fuera del hilo principal; si falla devuelve null.
suspend fun decodificarLogo(ruta: String): Bitmap? = withContext(Dispatchers.Default) {
    // Thrown errors also become null, like an undecodable file.
    runCatching { BitmapFactory.decodeFile(ruta) }.getOrNull()
}
