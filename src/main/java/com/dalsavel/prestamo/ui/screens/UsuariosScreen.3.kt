package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.data.Usuario
import com.dalsavel.prestamo.domain.Roles
import com.dalsavel.prestamo.seguridad.Licencia

// ── Tarjeta de solicitud pendiente ────────────────────────────────────────────
@Composable
private fun PendienteCard(u: Usuario, permitidos: List<String>, onAprobar: (String) -> Unit, onRechazar: () -> Unit) {
    // Rol inicial: el solicitado si se puede asignar; si no, el primero permitido.
    var rol by remember(u.id) {
        // Keyed on u.id so the chosen role resets when the card shows another user. If permitidos
        // is empty, no chip is drawn and "COBRADOR" is what onAprobar receives.
        mutableStateOf(if (u.rol in permitidos) u.rol else permitidos.firstOrNull() ?: "COBRADOR")
    }

    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(2.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(u.nombre)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(u.nombre, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text("@${u.usuario} · Solicitó: ${Roles.nombre(u.rol)}", style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(0.6f))
                }
            }
            // The note only explains that the requested role cannot be assigned here; approving
            // with another permitted role is still possible.
            if (u.rol !in permitidos) {
                Text(
                    if (Licencia.permiteSuperUsuario)
                        "Solo el administrador del sistema puede aprobar esta solicitud de ${Roles.nombre(u.rol)}."
                    else
                        "Solo el administrador principal puede aprobar esta solicitud de ${Roles.nombre(u.rol)}.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(0.6f))
            }
            Text("Rol a asignar", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chip order follows permitidos, whose first entry is the default when the
                // requested role is not allowed.
                permitidos.forEach { r ->
                    FilterChip(selected = rol == r, onClick = { rol = r }, label = { Text(Roles.nombre(r)) })
                }
            }
            // The enabled check reads the requested role u.rol, not the chosen one, so an ADMIN
            // request stays blocked without Sesion.apruebaAdmins even when a lower role is picked.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Aprobar a un ADMIN solo si la sesión lo permite.
                Button(onClick = { onAprobar(rol) },
                    enabled = u.rol != "ADMIN" || Sesion.apruebaAdmins,
                    shape = RoundedCornerShape(12.dp)) {
                    Text("Aprobar")
                }
                // Rejecting takes no role, so it ignores the chip selection.
                OutlinedButton(onClick = onRechazar, shape = RoundedCornerShape(12.dp)) {
                    Text("Rechazar")
                }
            }
        }
    }
}
