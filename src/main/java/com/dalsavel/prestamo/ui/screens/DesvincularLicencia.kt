/*
 * Runs Licencia.desvincular with trabajando held true. On failure it writes a message with the
 * exception text into error and lowers confirmar, and it clears trabajando after either outcome.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.runtime.MutableState

import com.dalsavel.prestamo.seguridad.Licencia

internal suspend fun desvincularLicencia(
    trabajando: MutableState<Boolean>,
    error: MutableState<String>,
    confirmar: MutableState<Boolean>
) {
    trabajando.value = true
    try {
        Licencia.desvincular()
    } catch (e: Exception) {
        error.value = "No se pudo desvincular: ${e.message}. " +
                "Revisa la conexión con el servidor."
        confirmar.value = false
    }
    trabajando.value = false
}
