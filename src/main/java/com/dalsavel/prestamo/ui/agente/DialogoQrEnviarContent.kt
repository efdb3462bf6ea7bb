package com.dalsavel.prestamo.ui.agente

import android.graphics.Bitmap
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** ‣ Etiqueta del botón del QR: "Enviar por WhatsApp" con imagen; "Copiar mensaje" sin imagen. */
internal class DialogoQrEnviarContent(private val bmp: State<Bitmap?>) {
    @Composable
    operator fun RowScope.invoke() {
        // The label follows whether the QR bitmap exists. Without an image, only the message text
        // can be shared.
        Text(if (bmp.value != null) "Enviar por WhatsApp" else "Copiar mensaje")
    }
}
