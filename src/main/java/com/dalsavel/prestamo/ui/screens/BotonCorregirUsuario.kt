/*
 * Shows Save until listo holds a value, then Close. Save is enabled once clave is non-empty and
 * calls vm.corregirUsuario. A non-null info is stored in listo, which swaps in the Close button on
 * recomposition; otherwise err goes into error.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun BotonCorregirUsuario(onCerrar: () -> Unit, vm: AjustesViewModel, listo: MutableState<String?>, clave: MutableState<String>, error: MutableState<String?>) {
    if (listo.value != null) {
        Button(onClick = onCerrar) { Text("Cerrar") }
    } else {
        Button(onClick = {
            vm.corregirUsuario(clave.value) { info, err ->
                if (info != null) listo.value = info else error.value = err
            }
        }, enabled = clave.value.isNotEmpty()) { Text("Guardar") }
    }
}
