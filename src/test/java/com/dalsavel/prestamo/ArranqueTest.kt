package com.dalsavel.prestamo

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * La app, abierta desde MainActivity en un equipo sin vincular. Native graphics gives it a fresh
 * sandbox, as a device process starts fresh: after other tests in the shared sandbox (singletons
 * such as BaseDatos kept from them) the activity never went idle.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArranqueTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun arrancaEnLaPantallaDeVincular() {
        compose.onNodeWithText("Vincular este equipo").assertIsDisplayed()
        compose.onNodeWithText("Escanear código").assertIsDisplayed()
    }
}
