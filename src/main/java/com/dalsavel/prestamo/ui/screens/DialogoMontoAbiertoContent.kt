/*
 * Draws the accept button of an amount dialog, enabled only for a positive amount while no action
 * runs; a click runs the suspend action in the given scope, then closes on an empty result or
 * stores the returned text as the error.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DialogoMontoAbiertoContent(
    scope: CoroutineScope,
    accion: suspend (Double) -> String,
    onCerrar: () -> Unit,
    monto: MutableState<String>,
    trabajando: MutableState<Boolean>,
    error: MutableState<String?>,
    boton: String,
) {
    // Text such as "abc" or "0" gives 0.0, so the button stays disabled.
    val montoValido = (monto.value.toDoubleOrNull() ?: 0.0) > 0 && !trabajando.value
    val onAceptar: () -> Unit = remember(scope, accion, onCerrar) {
        {
            // Set before launching so the button disables at once, which blocks a second submit.
            trabajando.value = true
            scope.launch {
                val resultado = accion(monto.value.toDoubleOrNull() ?: 0.0)
                trabajando.value = false
                // An empty result means the action succeeded; anything else is shown as an error
                if (resultado.isEmpty()) {
                    onCerrar()
                } else {
                    error.value = resultado
                }
            }
        }
    }
    Button(onClick = onAceptar, enabled = montoValido) {
        Text(boton)
    }
}
