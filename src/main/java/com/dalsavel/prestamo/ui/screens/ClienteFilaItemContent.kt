/*
 * Takes the row at index from items and passes it to ClienteSinAtrasoCard; an out-of-range index
 * throws.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dalsavel.prestamo.data.ClienteFila

@Composable
internal fun LazyItemScope.ClienteFilaItemContent(items: List<ClienteFila>, index: Int) {
    val f = items[index]
    ClienteSinAtrasoCard(f)
}
