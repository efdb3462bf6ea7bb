/*
 * List item whose text button shows or hides deleted capitals and shows how many there are.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalsavel.prestamo.data.SaldoCapital

@Composable
internal fun LazyItemScope.CapitalesEliminadosItem(
    verEliminados: MutableState<Boolean>,
    eliminados: List<SaldoCapital>,
) {
    // Because remember has no keys, it keeps the first lambda, so each click flips the state
    // object passed on first composition.
    TextButton(onClick = remember { { verEliminados.value = !verEliminados.value } }) {
        Text("${if (verEliminados.value) "Ocultar" else "Ver"} capitales eliminados (${eliminados.size})")
    }
}
