package com.dalsavel.prestamo

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** La app, abierta desde MainActivity en un equipo sin vincular. */
@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun arrancaEnLaPantallaDeVincular() {
        compose.onNodeWithText("Vincular este equipo").assertIsDisplayed()
        compose.onNodeWithText("Escanear código").assertIsDisplayed()
    }
}
