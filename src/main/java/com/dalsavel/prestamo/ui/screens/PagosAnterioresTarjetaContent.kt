/*
 * Builds the form section that asks whether the borrower paid anything before using the app, then
 * collects either a count and an amount per payment or a single total, plus a free-text note.
 * Every input value lives in a MutableState owned by the caller, so each edit is written straight
 * back to the caller and triggers recomposition. The huboPagos switch controls whether the payment
 * fields appear, pagosIguales picks which fields are shown, and the error line appears only when
 * intento is true and ePagosAnt is not null.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dalsavel.prestamo.ui.theme.rojo

/**
 * ePagosAnt is a plain read-only value, unlike the other constructor parameters, so the error
 * shown changes only when a new instance is built with a different message.
 */
internal class PagosAnterioresTarjetaContent(
    private val ePagosAnt: String?,
    private val huboPagos: MutableState<Boolean>,
    private val pagosIguales: MutableState<Boolean>,
    private val cantPagos: MutableState<String>,
    private val intento: MutableState<Boolean>,
    private val montoPagos: MutableState<String>,
    private val notaEx: MutableState<String>,
) {
    /**
     * Runs its body with the caller's ColumnScope as receiver, so the rows and the note field
     * below are placed in the caller's column.
     */
    @Composable
    fun invoke(
        tarjetaPaso: ColumnScope,
    ) {
        tarjetaPaso.run {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 gives the text column all the width the Switch does not use, which
                // keeps the Switch at the right edge.
                Column(
                    modifier = Modifier.weight(1F),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "¿Hizo pagos antes de usar la app?",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text =
                            "Quedan en su ficha como \"fuera del sistema\". " +
                                "No cuentan en cobros, cierres, capital ni estadísticas.",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Turning the switch off only hides the payment fields, while cantPagos and
                // montoPagos keep whatever was typed.
                Switch(
                    checked = huboPagos.value,
                    onCheckedChange = { huboPagos.value = it },
                )
            }
            if (huboPagos.value) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both chips read and write the same boolean, so exactly one is selected at a
                    // time, and clicking the chip that is already selected changes nothing.
                    FilterChip(
                        selected = pagosIguales.value,
                        onClick = { pagosIguales.value = true },
                        label = { Text("Iguales") },
                    )
                    FilterChip(
                        selected = !pagosIguales.value,
                        onClick = { pagosIguales.value = false },
                        label = { Text("Distintos") },
                    )
                }
                if (pagosIguales.value) {
                    // The weights 0.6 and 1 split the row, giving the count field 0.6/1.6 = 37.5%
                    // of the width. For example, typing "1a2345" into it stores "123".
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Only digits, at most 3 of them
                        Campo(
                            cantPagos.value,
                            { v -> cantPagos.value = v.filter(Character::isDigit).take(3) },
                            "Cuántos",
                            null,
                            intento.value,
                            Modifier.weight(0.6F),
                            KeyboardType.Number,
                        )
                        // In this mode montoPagos holds the amount of each payment. The other mode
                        // uses the same state as a total, so switching chips keeps the number but
                        // changes what it means.
                        Campo(
                            montoPagos.value,
                            { montoPagos.value = it },
                            "De cuánto cada uno",
                            null,
                            intento.value,
                            Modifier.weight(1F),
                            KeyboardType.Decimal,
                            decimal = true,
                        )
                    }
                } else {
                    // This field has no weight modifier and is not inside a Row, so it takes its
                    // default width in the column.
                    Campo(
                        montoPagos.value,
                        { montoPagos.value = it },
                        "Total que pagó antes",
                        null,
                        intento.value,
                        keyboardType = KeyboardType.Decimal,
                        decimal = true,
                    )
                }
                if (intento.value && ePagosAnt != null) {
                    Text(text = ePagosAnt, color = rojo, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The note sits outside the huboPagos check, so it is shown and editable even when the
            // switch is off.
            OutlinedTextField(
                value = notaEx.value,
                // Note is capped at 500 characters
                onValueChange = { notaEx.value = it.take(500) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nota") },
                placeholder = { Text("Detalle de los pagos anteriores") },
                minLines = 2,
                shape = RoundedCornerShape(14.dp),
            )
        }
    }
}
