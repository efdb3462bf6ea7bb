/*
 * Renders the debtor's personal-data form as five Campo inputs, each writing directly into its
 * MutableState holder. Error texts arrive precomputed, and all fields share the intentoDelegate
 * flag. Every field receives reservaAdmin = bloqueadoDeudor.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

internal class DatosDeudorTarjetaContent(
    private val eCedula: String?,
    private val bloqueadoDeudor: Boolean,
    private val eNombres: String?,
    private val eApellidos: String?,
    private val eTelefono: String?,
    private val cedulaDelegate: MutableState<String>,
    private val intentoDelegate: MutableState<Boolean>,
    private val nombresDelegate: MutableState<String>,
    private val apellidosDelegate: MutableState<String>,
    private val telefonoDelegate: MutableState<String>,
    private val direccionDelegate: MutableState<String>
) {
    @Composable
    fun ColumnScope.Content() {
        // Each edit is sanitized by dropping non-digits first and then keeping at most 11
        // characters. For example, "001-2345678901" becomes "00123456789". The supporting hint is
        // recomputed from the current value on every recomposition.
        Campo(
            value = cedulaDelegate.value,
            onChange = { v -> cedulaDelegate.value = v.filter { ch -> ch.isDigit() }.take(11) },
            label = "Cédula (11 dígitos)",
            error = eCedula,
            intento = intentoDelegate.value,
            keyboardType = KeyboardType.Number,
            supporting = avisoCedula(cedulaDelegate.value),
            reservaAdmin = bloqueadoDeudor
        )
        // Names are stored exactly as typed, with no filtering or trimming.
        Campo(
            value = nombresDelegate.value,
            onChange = { nombresDelegate.value = it },
            label = "Nombres",
            error = eNombres,
            intento = intentoDelegate.value,
            reservaAdmin = bloqueadoDeudor
        )
        // Surnames are also stored unfiltered, like the names field.
        Campo(
            value = apellidosDelegate.value,
            onChange = { apellidosDelegate.value = it },
            label = "Apellidos",
            error = eApellidos,
            intento = intentoDelegate.value,
            reservaAdmin = bloqueadoDeudor
        )
        // The phone field keeps digits only, up to 10 of them. For example, "(809) 555-12345"
        // yields the digits "80955512345", which are cut to "8095551234".
        Campo(
            value = telefonoDelegate.value,
            onChange = { telefonoDelegate.value = it.filter { ch -> ch.isDigit() }.take(10) },
            label = "Teléfono (opcional)",
            error = eTelefono,
            intento = intentoDelegate.value,
            keyboardType = KeyboardType.Phone,
            reservaAdmin = bloqueadoDeudor
        )
        // The error is always null here, so this field never shows a validation message, whatever
        // the value of intento.
        Campo(
            value = direccionDelegate.value,
            onChange = { direccionDelegate.value = it },
            label = "Dirección (opcional)",
            error = null,
            intento = intentoDelegate.value,
            reservaAdmin = bloqueadoDeudor
        )
    }
}
