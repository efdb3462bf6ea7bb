package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.data.Usuario
import com.dalsavel.prestamo.domain.Roles
import com.dalsavel.prestamo.ui.theme.Rojo

// ---------------------------------------------------------- Seguridad (usuarios) --

/** Una tarjetita de usuario con sus acciones. */
@Composable
fun UsuarioCard(
    u: Usuario,
    onActivo: (Boolean) -> Unit,
    onClave: () -> Unit,
    onEditar: () -> Unit,
    onEliminar: () -> Unit,
) {
    val yo = Sesion.actual
    // With no active session, no card is treated as your own.
    val esYo = yo != null && u.id == yo.id
    val esSuper = u.rol == "SUPER_ADMIN"
    // Super admins are never managed here, and neither is your own account, so you can't
    // deactivate or delete yourself. Otherwise the session must be allowed to administer the
    // card's role.
    val puedeGestionar = !esSuper && !esYo && Sesion.puedeAdministrar(u.rol)
    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(2.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(u.nombre)
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = u.nombre + if (esYo) " (tú)" else "",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = "@${u.usuario} · ${Roles.nombre(u.rol)}",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (u.rol == "COBRADOR") {
                        // Seeing all zones takes precedence over the assigned zone. The zone line
                        // only says whether one is set, not which.
                        val linea = if (u.verTodasZonas) "Ve todas las zonas"
                            else "Zona asignada: " + (if (u.zonaId == null) "ninguna" else "sí")
                        Text(
                            text = linea,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // The switch is disabled unless the card is manageable, so it stays read-only on
                // your own account and on super admins.
                Switch(checked = u.activo, onCheckedChange = onActivo, enabled = puedeGestionar)
            }
            // Shown whatever the viewer's permissions.
            if (!u.activo) {
                Text(text = "Desactivado: no puede entrar", color = Rojo, style = MaterialTheme.typography.bodySmall)
            }
            // Your own card still offers "Cambiar clave" but not edit or delete. Cards that are
            // neither yours nor manageable show no actions.
            if (esYo || puedeGestionar) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    TextButton(onClick = onClave) {
                        Text("Cambiar clave")
                    }
                    if (puedeGestionar) {
                        TextButton(onClick = onEditar) {
                            Text("Editar")
                        }
                        TextButton(onClick = onEliminar) {
                            Text("Eliminar", color = Rojo)
                        }
                    }
                }
            }
        }
    }
}
