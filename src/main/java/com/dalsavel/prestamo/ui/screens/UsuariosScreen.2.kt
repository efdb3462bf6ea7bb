package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.data.Usuario

/** Lista de usuarios con acciones de editar, eliminar y alta. */
@Composable
fun UsuariosScreen(
    usuarios: List<Usuario>,
    currentId: Long?,
    onNuevo: () -> Unit,
    onEditar: (Usuario) -> Unit,
    onEliminar: (Usuario) -> Unit
) {
    Column {
        Button(onClick = onNuevo, modifier = Modifier.padding(bottom = 8.dp)) {
            // The icon has no description because the text beside it already labels the button.
            Icon(Icons.Default.PersonAdd, null); Spacer(Modifier.width(8.dp)); Text("Nuevo usuario")
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keying rows by id keeps each row's state with its user when the list changes; ids
            // must be unique, since LazyColumn throws on duplicate keys.
            items(usuarios, key = { it.id }) { u ->
                val esYo = u.id == currentId
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant,
                            androidx.compose.foundation.shape.RoundedCornerShape(14.dp))
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Avatar(u.nombre)
                    Spacer(Modifier.width(12.dp))
                    // Weight 1f gives the text the leftover width, keeping both icon buttons at
                    // the row's end.
                    Column(Modifier.weight(1f)) {
                        Text(u.nombre + if (esYo) "  (tú)" else "", fontWeight = FontWeight.SemiBold)
                        Text(
                            if (u.esAdmin) "Administrador" else "Usuario",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    IconButton(onClick = { onEditar(u) }) { Icon(Icons.Default.Edit, "Editar") }
                    // Delete is offered on every row, including the current user's; this screen
                    // itself does not block it.
                    IconButton(onClick = { onEliminar(u) }) { Icon(Icons.Default.Delete, "Eliminar") }
                }
            }
        }
    }
}

// Circle tinted with the primary color showing the first letter of the text, uppercased.
@Composable
private fun Avatar(texto: String) {
    Box(
        modifier = Modifier.size(46.dp).clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            texto.take(1).uppercase(),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
    }
}
