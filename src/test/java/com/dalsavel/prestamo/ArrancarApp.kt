package com.dalsavel.prestamo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.dalsavel.prestamo.stubs.ServidorPrueba
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B -ntp -o test -Dtest=ArrancarApp`), not a test: it starts the
 * stand-in server, opens the app from MainActivity (PrestamoApp first) under Robolectric, prints
 * the texts on screen and writes the screen to target/pantalla-inicio.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArrancarApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun arrancar() {
        println("Servidor de prueba: ${ServidorPrueba.iniciar()}")
        compose.waitForIdle()
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("| ${it.text}") }
        val vista = compose.activity.window.decorView
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(imagen))
        val png = File("target/pantalla-inicio.png")
        png.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla: ${png.absolutePath}")
    }
}
