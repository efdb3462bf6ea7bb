/*
 * Single-line search field for a lazy list, with rounded corners, a placeholder and a leading
 * icon; its text lives in the caller's MutableState and each edit is passed on to vm.buscar.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.FiltroTextoItem(vm: AuditoriaViewModel, texto: MutableState<String>) {
    OutlinedTextField(
        value = texto.value,
        onValueChange = {
            texto.value = it
            vm.buscar(it)
        },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { FiltroMarcador() },
        leadingIcon = { FiltroIcono() },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
    )
}
