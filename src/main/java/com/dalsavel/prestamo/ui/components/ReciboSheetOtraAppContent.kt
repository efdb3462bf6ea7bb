/*
 * Defines row content for a button: a share icon, a narrow gap and the label "Otra app".
 */
package com.dalsavel.prestamo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon has a null description, so the label names the action; unlike several sibling contents,
 * the text keeps the default style.
 */
internal val reciboSheetOtraAppContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Share, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Otra app")
}
