package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Row content for the pay-all action, labelled with the combined total.
 */
private class PagarTodasContent(private val total: Double) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: RowScope
    ) {
        Text("Pagar todas · " + dinero(total))
    }
}
