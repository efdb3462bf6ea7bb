/*
 * Prepares a full upload, shows its record count in reenviando, runs the sync, then replaces that
 * text with a success or retry message.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.runtime.MutableState

import com.dalsavel.prestamo.sync.Sincronizador

suspend fun reenviarRegistros(reenviando: MutableState<String?>) {
    val n = Sincronizador.prepararSubidaCompleta()
    reenviando.value = "Enviando $n registros…"
    val ok = Sincronizador.sincronizar()
    reenviando.value = if (ok) "Listo: se reenviaron $n registros." else "Listo, pero no se pudo terminar. Revisa el internet y vuelve a intentarlo."
}
