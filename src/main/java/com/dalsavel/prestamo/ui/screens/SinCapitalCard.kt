/*
 * Shows, as a lazy list item, a card tinted amarillo at 15% opacity that holds SinCapitalText's
 * message about loans with no assigned capital.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import com.dalsavel.prestamo.ui.theme.amarillo

@Composable
internal fun LazyItemScope.SinCapitalCard(vm: CapitalesViewModel) {
    Card(
        colors = CardDefaults.cardColors(containerColor = amarillo.copy(alpha = 0.15f))
    ) {
        SinCapitalText(vm)
    }
}
