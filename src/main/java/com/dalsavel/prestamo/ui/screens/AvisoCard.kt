/*
 * Renders notice text t inside a lazy list item as a card tinted with verde at 12% opacity;
 * AvisoRow inside it supplies the text and a close button that clears aviso.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalsavel.prestamo.ui.theme.verde

@Composable
internal fun LazyItemScope.AvisoCard(t: String, aviso: MutableState<String?>) {
    Card(
        colors = CardDefaults.cardColors(containerColor = verde.copy(alpha = 0.12f))
    ) {
        AvisoRow(t, aviso)
    }
}
