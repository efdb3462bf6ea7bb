package com.dalsavel.prestamo

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.dalsavel.prestamo.actualizacion.Actualizador
import com.dalsavel.prestamo.seguridad.ModoAgente
import com.dalsavel.prestamo.sync.Sincronizador
import com.dalsavel.prestamo.ui.agente.AvisosAgente
import kotlinx.coroutines.launch

/**
 * Una sola Activity. Toda la pantalla es Compose.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Also started in PrestamoApp.onCreate; this call passes the Activity itself as context.
        ModoAgente.iniciar(this)

        // Intent con el que se abrió la app (ejecución en frío). En caliente el intent nuevo
        // llega a onNewIntent, que vuelve a procesarlo.
        AvisosAgente.desdeIntent(intent)

        // Like AvisosAgente, handles only the launch intent here; later intents go through
        // onNewIntent.
        Actualizador.desdeIntent(intent)

        // Mientras la app está visible, mantiene la sincronización.
        lifecycleScope.launch {
            // The block is cancelled when the Activity drops below STARTED and launched again when
            // it returns.
            repeatOnLifecycle(Lifecycle.State.STARTED) { Sincronizador.mantenerSincronizado() }
        }

        setContent { PrestamoNavegacion() }
    }

    // Si la app ya estaba abierta, el intent nuevo solo llega acá (no a onCreate).
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Reemplaza el intent de la Activity por el más reciente.
        setIntent(intent)
        AvisosAgente.desdeIntent(intent)
        // Both handlers get the same intent in the same order as in onCreate.
        Actualizador.desdeIntent(intent)
    }
}
