/*
 * Copies the picked image at uri into storage under the "perfil" prefix, then publishes the copy's
 * path through the shared fotoPerfil state.
 */
package com.dalsavel.prestamo.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dalsavel.prestamo.data.AlmacenFotos
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FormularioClienteFotoPerfilLauncher(
    private val context: Context,
    private val uri: Uri,
    private val fotoPerfil: MutableState<String?>,
) {
    suspend fun cargarFoto() {
        // The copy runs on the IO dispatcher, so the caller's thread stays free during the file
        // work.
        val archivo: File? = withContext(Dispatchers.IO) {
            AlmacenFotos.copiarDesdeUri(context, uri, "perfil")
        }
        // A null copy leaves the old photo in place.
        archivo?.let { fotoPerfil.value = it.path }
    }
}
