/*
 * Button enabled only when valido that asks vm to change the password from actual to nueva. On
 * success it calls onCerrar; otherwise the returned message goes into error.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun BotonCambiarClave(vm: AjustesViewModel, onCerrar: () -> Unit, valido: Boolean, actual: MutableState<String>, nueva: MutableState<String>, error: MutableState<String?>) {
    Button(onClick = {
        vm.cambiarMiClave(actual.value, nueva.value) { err ->
            if (err == null) onCerrar() else error.value = err
        }
    }, enabled = valido) { Text("Cambiar") }
}
