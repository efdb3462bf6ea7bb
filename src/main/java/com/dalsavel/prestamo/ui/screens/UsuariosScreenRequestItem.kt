/*
 * Shows a dismissible notice row inside a lazy list: a rounded card tinted with the theme red at
 * 12% alpha holds the message and a close button. The message is fixed at construction, while
 * dismissal goes through the view model's quitarAviso.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.ui.theme.rojo

/**
 * Card de aviso con tinte rojo + texto + botón para descartar el aviso.
 * @param texto mensaje del aviso.
 * @param vm viewmodel para `quitarAviso`.
 */
class UsuariosScreenRequestItem(
    private val texto: String,
    private val vm: UsuariosViewModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Card(
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = rojo.copy(alpha = .12f)),
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text the width left after the button, so long messages wrap
                // instead of pushing the button off the row.
                Text(texto, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                // Tapping calls quitarAviso with no argument, so the call itself does not say
                // which notice to drop.
                TextButton(onClick = { vm.quitarAviso() }) { Text("✕") }
            }
        }
    }
}
