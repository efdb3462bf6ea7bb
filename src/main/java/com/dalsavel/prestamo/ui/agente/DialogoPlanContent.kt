package com.dalsavel.prestamo.ui.agente

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Botón de envío del diálogo de plan: pide el plan elegido con la nota mediante
 * [AgenteViewModel.pedirPlan] y, según el resultado, cierra el diálogo o muestra el error.
 */
internal class DialogoPlanContent(
    private val vm: AgenteViewModel,
    private val cliente: AgCliente,
    private val onCerrar: () -> Unit,
    private val enviando: MutableState<Boolean>,
    private val plan: MutableState<AgPlan?>,
    private val notas: MutableState<String>,
    private val error: MutableState<String?>,
) {
    /**
     * Blocks sending twice while a request is pending, and blocks sending before a plan is picked.
     */
    private val listo get() = !enviando.value && plan.value != null
    @Composable
    operator fun invoke() {
                // The click handler exits without sending if no plan is set. The note is trimmed,
                // so a note of only spaces goes out empty.
                Button(
                    onClick = {
                        val elegido = plan.value ?: return@Button
                        enviando.value = true
                        vm.pedirPlan(cliente.id, elegido.id, notas.value.trim()) { e ->
                            enviando.value = false
                            // enviando is reset before either branch, so after an error the button
                            // re-enables. The dialog stays open and shows the message.
                            if (e == null) onCerrar() else error.value = e
                        }
                    },
                    enabled = listo,
                    content = { with(DialogoPlanEnviarContent(enviando)) { this@Button() } },
                )
    }
}
