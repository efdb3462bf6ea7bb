package com.dalsavel.prestamo.ui.agente

import com.dalsavel.prestamo.impresion.QrBitmap

/** Genera el QR de [texto] con el tamaño por defecto de [QrBitmap.crear]. */
internal fun qrBitmapDe(texto: String) = QrBitmap.crear(texto)
