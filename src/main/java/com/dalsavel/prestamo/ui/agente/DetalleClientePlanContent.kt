/*
 * Fills the plan request button's row with an 18dp icon, a 6dp gap and a label chosen from the
 * client's `demo` flag.
 */
package com.dalsavel.prestamo.ui.agente

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** ‣ Icono + texto del botón de solicitar plan ("Activar con un plan" si es demo). */
internal class DetalleClientePlanContent(private val cliente: AgCliente) {
    @Composable
    operator fun RowScope.invoke() {
        // The null content description marks the icon as decorative, so screen readers rely on the
        // label text.
        Icon(Icons.Rounded.WorkspacePremium, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        // Demo clients get the activation wording, and all others get the request wording.
        Text(if (cliente.demo) "Activar con un plan" else "Solicitar plan")
    }
}
