/*
 * Draws the lazy list row for items[index] with FilaAuditoria.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dalsavel.prestamo.data.Auditoria

@Composable
fun LazyItemScope.AuditoriaItemContent(items: List<Auditoria>, index: Int) {
    // An index outside items throws IndexOutOfBoundsException.
    FilaAuditoria(items[index])
}
