/*
 * Renders a fixed, stateless notice card with two paragraphs. The first says a client without an
 * identity document must be saved first and then edited. The second warns that identifiers
 * starting with «INT» are reserved for codes the app assigns. The Card wraps a Row that places an
 * info icon beside small body text.
 */
package com.dalsavel.prestamo.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Tarjeta informativa sobre las cédulas con el prefijo reservado «INT».
@Composable
fun AvisoCedulaReservada() {
    // The surfaceVariant container at half alpha lets the background show through, so the card
    // reads as a soft hint rather than a solid panel.
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
        ),
    ) {
        // Top alignment keeps the icon level with the first line of the long text instead of
        // centring it against both paragraphs.
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // read only the text.
            Icon(
                Icons.Default.Info, null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(8.dp))
            // The message is a single concatenated literal, and "\n\n" splits it into two
            // paragraphs.
            Text(
                "Sin identificador (DUI/Pasaporte/Licencia): el cliente debe guardarse primero y, " +
                    "cuando tenga un documento, cambie su cédula desde esta misma pantalla (botón Editar).\n\n" +
                    "Evite escribir códigos que empiecen con «INT»: en el sistema, los identificadores con " +
                    "ese prefijo están reservados a las cédulas automáticas que asigna la aplicación, y un " +
                    "identificador real con ese formato podría confundirse con ellas en reportes y vistas " +
                    "previas. Lo mismo aplica a quienes usan el importador o la API externa: esos código " +
                    "pueden informarlo en cualquier momento; si reutilizan un identificador ya registrado, " +
                    "el sistema los rechazará para evitar duplicados.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
