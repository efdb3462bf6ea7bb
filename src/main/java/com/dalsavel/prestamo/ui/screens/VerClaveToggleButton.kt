/*
 * Wraps the eye icon in a button that flips the shared key-visibility flag on each tap.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class VerClaveToggleButton(

    private val verClave: MutableState<Boolean>

) {

    @Composable
    fun Content() {

        IconButton(

            {

                // This write recomposes both the icon and the key field that reads the same flag.
                verClave.value =
                    !verClave.value

            }

        ) {

            VerClaveIconContent(verClave).Content()

        }

    }

}
