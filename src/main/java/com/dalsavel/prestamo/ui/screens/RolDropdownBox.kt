/*
 * Renders a role picker as a read-only outlined field with an attached exposed dropdown menu
 * listing two role codes. The caller owns both states: rol holds the raw code, which the field and
 * menu items display through Roles.nombre, and expandido controls menu visibility. The function
 * only compiles inside an ExposedDropdownMenuBox scope, because it uses menuAnchor and
 * ExposedDropdownMenu from that receiver.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.R
import com.dalsavel.prestamo.domain.Roles

// Content of the role selector's ExposedDropdownMenuBox in the registration dialog.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.RolDropdownBox(
    rol: MutableState<String>,
    expandido: MutableState<Boolean>
) {
    // Because the field is read-only and onValueChange ignores input, rol changes only through a
    // menu pick; menuAnchor positions the menu against this field.
    OutlinedTextField(
        modifier = Modifier.menuAnchor().fillMaxWidth(),
        readOnly = true,
        value = Roles.nombre(rol.value),
        onValueChange = {},
        label = {
            Label(
                "Rol del usuario (Seleccionar...)",
                R.drawable.icono_rol
            )
        },

        shape = RoundedCornerShape(14.dp),

        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandido.value) },
    )

    // Dismissing by tapping outside or pressing back only closes the menu and leaves rol
    // unchanged.
    ExposedDropdownMenu(
        expanded = expandido.value,
        onDismissRequest = { expandido.value = false }
    ) {
        // The stored value is the code itself: picking "COBRADOR" sets rol.value to "COBRADOR",
        // shows Roles.nombre("COBRADOR") in the field, and closes the menu.
        listOf("ADMIN", "COBRADOR").forEach { item ->
            DropdownMenuItem(
                text = { Text(Roles.nombre(item)) },
                onClick = {
                    rol.value = item
                    expandido.value = false
                }
            )
        }
    }
}

// Etiqueta del campo: el icono y el texto en una fila.
@Composable
private fun Label(texto: String, icono: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With a null content description the icon is not announced, so the text beside it carries
        // the label.
        Icon(painterResource(icono), contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(texto)
    }
}
