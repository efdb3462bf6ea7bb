/*
 * Invoking the object copies the picked gallery image at uri into app storage through
 * AlmacenFotos, naming it by the ID side's prefix.
 */
package com.dalsavel.prestamo.ui.screens

import android.content.Context
import android.net.Uri
import com.dalsavel.prestamo.data.AlmacenFotos
import com.dalsavel.prestamo.ui.components.LadoCedula
import java.io.File

internal class FormularioClienteDesdeGaleriaArchivo(
    private val context: Context,
    private val uri: Uri,
    private val lado: LadoCedula,
) {
    /**
     * Runs on the caller's dispatcher and passes through AlmacenFotos' result, which can be null.
     */
    suspend operator fun invoke(): File? = AlmacenFotos.copiarDesdeUri(
        context,
        uri,
        lado.prefijo,
    )
}
