/*
 * Builds the bodies of the two linking cards from state holders owned by the caller. Content
 * branches on codigoLeido. With no code it offers a scan button. With a code it shows the read
 * code, a name field, and link and cancel buttons. invoke lays out the manual path: URL, code, key
 * and name fields, a server check and a link button. Both paths share nombre, trabajando and
 * mensaje, and the actual work is launched in scope through functions that receive the state
 * holders themselves.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

import com.dalsavel.prestamo.seguridad.CodigoIpp
import com.dalsavel.prestamo.ui.theme.Rojo
import com.dalsavel.prestamo.ui.theme.Verde

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own. Each MutableState belongs to the caller, so edits here show wherever
 * else it is read. puedeVincular is a plain value fixed for this instance.
 */
internal class VincularScreenColumnContent(

    private val scope: CoroutineScope,

    private val codigoLeido: MutableState<CodigoIpp?>,

    private val trabajando: MutableState<Boolean>,

    private val mensaje: MutableState<Pair<Boolean, String>?>,

    private val escaneando: MutableState<Boolean>,

    private val nombre: MutableState<String>,

    private val puedeVincular: Boolean,

    private val url: MutableState<String>,

    private val codigo: MutableState<String>,

    private val clave: MutableState<String>,

    private val verClave: MutableState<Boolean>

) {

    /**
     * Scan-code flow. As a ColumnScope extension it can only be called inside a column, and it
     * still nests its own padded Column.
     */
    @Composable
    fun ColumnScope.Content() {

        Column(

            Modifier.padding(22.dp),

            verticalArrangement = Arrangement.spacedBy(12.dp)

        ) {

            // Binding the read code to ipp gives a non-null value in the else branch, used by the
            // row and by the link call.
            when (val ipp = codigoLeido.value) {

                null -> {

                    // Clears any earlier message before asking for a scan. This only sets
                    // escaneando; starting the scanner is left to whatever reads that flag.
                    Button(

                        onClick = {

                            mensaje.value = null
                            escaneando.value = true

                        },
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        enabled = !trabajando.value,
                        shape = RoundedCornerShape(16.dp)

                    ) {

                        Text("Escanear código")

                    }

                    // Hint text drawn at 60% of the onSurface color so it reads as secondary.
                    Text(

                        "Puede escanearlo con la c\u00e1mara, elegir la imagen que le lleg\u00f3 por WhatsApp o pegar el texto del c\u00f3digo.",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall

                    )

                }

                else -> {

                    // A light green tint at 12% alpha marks that a code has been read.
                    Surface(

                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = Verde.copy(alpha = 0.12f)

                    ) {

                        VincularScreenCodigoLeidoFila(ipp)

                    }

                    // Uses the same nombre state as the manual form, so a name typed in one path
                    // carries over to the other.
                    OutlinedTextField(

                        value = nombre.value,
                        // El nombre se limita a 60 caracteres
                        onValueChange = { nombre.value = it.take(60) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nombre") },
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp)

                    )

                    // Needs a non-blank name. For example, a name of three spaces keeps the button
                    // disabled, although those spaces stay in nombre.
                    Button(

                        onClick = {

                            scope.launch {

                                // Receives the state holders rather than snapshots of their
                                // values, so it can read and write them after this click returns.
                                vincularConCodigo(ipp, trabajando, nombre, mensaje)

                            }

                        },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = !trabajando.value && nombre.value.isNotBlank(),
                        shape = RoundedCornerShape(16.dp)

                    ) {

                        // The label depends on trabajando, read here during composition.
                        VincularBoton(trabajando.value)

                    }

                    // Clearing codigoLeido sends the when back to the scan branch on the next
                    // recomposition. nombre is left as typed.
                    TextButton(

                        onClick = {

                            codigoLeido.value = null
                            mensaje.value = null

                        },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        enabled = !trabajando.value

                    ) {

                        Text("Cancelar")

                    }

                }

            }

            // The pair is destructured into a success flag and text. A null value hides the line,
            // so clearing mensaje anywhere removes it.
            mensaje.value?.let { (ok, texto) ->

                Text(

                    texto,
                    color = if (ok) Verde else Rojo,
                    style = MaterialTheme.typography.bodySmall

                )

            }

        }

    }

    /** Contenido de la tarjeta para vincular el equipo con la clave del distribuidor. */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier =
                Modifier
                    .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = "Vincular con clave (solo distribuidor)",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall
            )
            // Trimmed on every change, so leading or trailing spaces never reach url. Clearing
            // mensaje drops any result that referred to the previous address.
            OutlinedTextField(
                value = url.value,
                onValueChange = {
                    url.value = it.trim()
                    mensaje.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("URL del servidor") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Uri
                ),
                singleLine = true,
                shape = RoundedCornerShape(14.dp)
            )
            // Normalized on each change: trimmed, upper-cased, then cut to 10 characters. For
            // example, " ab12cd34ef99" becomes "AB12CD34EF".
            OutlinedTextField(
                value = codigo.value,
                onValueChange = {
                    codigo.value = it.trim().uppercase().take(10)
                    mensaje.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Código") },
                keyboardOptions =
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters
                    ),
                singleLine = true,
                shape = RoundedCornerShape(14.dp)
            )
            // Only upper-cased, not trimmed or length-limited. The trailing toggle flips verClave,
            // which selects the transformation below.
            OutlinedTextField(
                value = clave.value,
                onValueChange = {
                    clave.value = it.uppercase()
                    mensaje.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Clave") },
                placeholder = { Text("Clave del distribuidor") },
                trailingIcon = { VerClaveToggleButton(verClave).Content() },
                visualTransformation =
                if (verClave.value) {
                    VisualTransformation.Companion.None
                } else {
                    // Masks the characters while verClave is false.
                    PasswordVisualTransformation()
                },
                keyboardOptions =
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        keyboardType = KeyboardType.Password
                    ),
                singleLine = true,
                shape = RoundedCornerShape(14.dp)
            )
            // Shares nombre and its 60-character cap with the scan path. Unlike the three fields
            // above, it does not clear mensaje.
            OutlinedTextField(
                value = nombre.value,
                onValueChange = { nombre.value = it.take(60) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nombre") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp)
            )
            // Enabled only when no work is in progress and the URL is non-blank. Because url is
            // trimmed on input, spaces alone never enable it.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // Receives trabajando, url and mensaje as holders; the code, key and name
                        // are not passed.
                        probarConexion(
                            trabajando,
                            url,
                            mensaje
                        )
                    }
                },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                enabled =
                !trabajando.value &&
                    url
                        .value
                        .isNotBlank(),
                shape = RoundedCornerShape(14.dp),
                content = { Text("Verificar servidor") },
            )
            // The enabled state comes only from puedeVincular, given at construction. This button
            // does not check trabajando or the fields here.
            Button(
                onClick = {
                    scope.launch {
                        // Receives the four input holders plus trabajando and mensaje, in this
                        // order.
                        vincularEquipo(
                            trabajando,
                            url,
                            codigo,
                            clave,
                            nombre,
                            mensaje
                        )
                    }
                },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                enabled = puedeVincular,
                shape = RoundedCornerShape(16.dp),
                content = { VincularBoton(trabajando.value) }
            )
        }
    }

}
