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

import com.dalsavel.prestamo.seguridad.CodigoIpp
import com.dalsavel.prestamo.ui.theme.Rojo
import com.dalsavel.prestamo.ui.theme.Verde

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; every field is caller-owned state, so writes here reach every other
 * reader of the same MutableState.
 */
internal class VincularScreenColumnContent(

    private val scope: CoroutineScope,

    private val codigoLeido: MutableState<CodigoIpp?>,

    private val trabajando: MutableState<Boolean>,

    private val mensaje: MutableState<Pair<Boolean, String>?>,

    private val escaneando: MutableState<Boolean>,

    private val nombre: MutableState<String>

) {

    @Composable
    fun ColumnScope.Content() {

        Column(

            Modifier.padding(22.dp),

            verticalArrangement = Arrangement.spacedBy(12.dp)

        ) {

            // Captures the code once per composition, so the lambdas below use this value rather
            // than re-reading codigoLeido later.
            when (val ipp = codigoLeido.value) {

                null -> {

                    // Clears any previous message before scanning so an old result does not
                    // linger. Disabled while trabajando is true.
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

                    Text(

                        "Puede escanearlo con la c\u00e1mara, elegir la imagen que le lleg\u00f3 por WhatsApp o pegar el texto del c\u00f3digo.",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall

                    )

                }

                else -> {

                    Surface(

                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = Verde.copy(alpha = 0.12f)

                    ) {

                        VincularScreenCodigoLeidoFila(ipp)

                    }

                    // Longer input, including pasted text, is truncated rather than rejected. For
                    // example, 75 characters keep the first 60.
                    OutlinedTextField(

                        value = nombre.value,
                        // El nombre se limita a 60 caracteres
                        onValueChange = { nombre.value = it.take(60) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nombre") },
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp)

                    )

                    // Enabled only when no work is running and the name has a non-blank character.
                    // Whitespace alone keeps it disabled.
                    Button(

                        onClick = {

                            scope.launch {

                                // Runs in the caller's scope, so the call is not tied to this
                                // button's composition. It passes the captured ipp, not
                                // codigoLeido.
                                vincularConCodigo(ipp, trabajando, nombre, mensaje)

                            }

                        },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = !trabajando.value && nombre.value.isNotBlank(),
                        shape = RoundedCornerShape(16.dp)

                    ) {

                        VincularScreenBotonVincularContenido(ipp, trabajando)

                    }

                    // Setting codigoLeido to null switches back to the scan branch. Blocked while
                    // work is running.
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

            // Shown under either branch. The Boolean picks the colour: true gives Verde, false
            // gives Rojo.
            mensaje.value?.let { (ok, texto) ->

                Text(

                    texto,
                    color = if (ok) Verde else Rojo,
                    style = MaterialTheme.typography.bodySmall

                )

            }

        }

    }

}
