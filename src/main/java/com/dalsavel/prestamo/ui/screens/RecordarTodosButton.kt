/*
 * Full-width outlined button whose click sets recordarTodos to true; nothing here resets it to
 * false.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.data.CobroItem
import com.dalsavel.prestamo.ui.theme.verde

/** "Recordar a todos por WhatsApp": activa recordarTodos y muestra cuántos préstamos distintos están atrasados. */
@Composable
fun LazyItemScope.RecordarTodosButton(
    recordarTodos: MutableState<Boolean>,
    atrasados: List<CobroItem>,
) {
    OutlinedButton(
        onClick = { recordarTodos.value = true },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
    ) {
        // The null description marks the icon as decorative for accessibility.
        Icon(Icons.AutoMirrored.Rounded.Send, null, Modifier.size(18.dp), tint = verde)
        Spacer(Modifier.width(8.dp))
        Text(
            "Recordar a todos por WhatsApp (" +
                atrasados.map { it.prestamoId }.distinct().size + ")"
        )
    }
}
