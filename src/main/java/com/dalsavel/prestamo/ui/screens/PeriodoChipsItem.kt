/*
 * Shows one FilterChip per Periodo entry in a row spaced 8dp apart. It marks the chip equal to
 * vm.periodo and, on click, passes that entry to vm.cambiarPeriodo.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.dalsavel.prestamo.data.Periodo

@Composable
fun LazyItemScope.PeriodoChipsItem(vm: AuditoriaViewModel) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Periodo.entries.forEach { periodo ->
            FilterChip(
                selected = vm.periodo == periodo,
                onClick = { vm.cambiarPeriodo(periodo) },
                label = { PeriodoChipLabel(periodo) },
            )
        }
    }
}
