package com.dalsavel.prestamo.ui.agente

import android.content.Context
import android.graphics.Bitmap

/**
 * Envía el código QR con el mensaje al teléfono de la solicitud mediante [enviarQr].
 */
internal fun enviarQrSolicitud(context: Context, bitmap: Bitmap, mensaje: String, s: AgSolicitud) {
    // The recipient is always the phone stored on the solicitud.
    enviarQr(context, bitmap, mensaje, s.telefono)
}
