package com.dalsavel.prestamo.ui.agente

/** Genera el QR de [texto] con el tamaño por defecto de [qrBitmap]. */
internal fun qrBitmapDe(texto: String) = qrBitmap(texto)
