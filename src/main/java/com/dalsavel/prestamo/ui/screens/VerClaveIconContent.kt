/*
 * Draws the eye icon for the key field from a shared visibility flag: a crossed-out eye while the
 * key is shown and an open eye while it is hidden.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class VerClaveIconContent(

    private val verClave: MutableState<Boolean>

) {

    @Composable
    fun Content() {

        Icon(

            if (verClave.value) {

                // Shown while the flag is true, meaning the key is currently visible.
                Icons.Rounded.VisibilityOff

            } else {

                Icons.Rounded.Visibility

            },

            contentDescription =
                "Mostrar u ocultar clave"
        )

    }

}
