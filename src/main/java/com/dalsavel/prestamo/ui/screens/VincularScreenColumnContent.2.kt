package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Contenido de la tarjeta para vincular el equipo con la clave del distribuidor. */
private class VincularScreenColumnContent(
    private val scope: CoroutineScope,
    private val puedeVincular: Boolean,
    private val url: MutableState<String>,
    private val mensaje: MutableState<Pair<Boolean, String>?>,
    private val codigo: MutableState<String>,
    private val clave: MutableState<String>,
    private val verClave: MutableState<Boolean>,
    private val nombre: MutableState<String>,
    private val trabajando: MutableState<Boolean>
) {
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
            // Leading and trailing spaces are trimmed on every keystroke, so a trailing space
            // disappears as soon as it is typed. Any edit clears the message so an old result
            // doesn't stay on screen.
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
            // Trimming runs before the cap, so surrounding spaces don't use up any of the 10
            // characters: "  ab12cd34ef99 " becomes "AB12CD34EF". The keyboard capitalization is
            // only a hint, so uppercase is also applied here.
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
            // The key is uppercased but neither trimmed nor capped, so inner and surrounding
            // spaces are kept as typed.
            OutlinedTextField(
                value = clave.value,
                onValueChange = {
                    clave.value = it.uppercase()
                    mensaje.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Clave") },
                placeholder = { Text("Clave del distribuidor") },
                trailingIcon = verClaveIcon(verClave),
                visualTransformation =
                if (verClave.value) {
                    // verClave switches between showing the key in plain text and masking it.
                    VisualTransformation.Companion.None
                } else {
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
            // The name is capped at 60 characters. Unlike the other fields, editing it leaves the
            // current message in place.
            OutlinedTextField(
                value = nombre.value,
                onValueChange = { nombre.value = it.take(60) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nombre") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp)
            )
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // Checking the server sends only the URL, so it is enabled once the URL is
                        // non-blank and no operation is running; the code, key and name may still
                        // be empty.
                        vincularConClave(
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
            Button(
                onClick = {
                    scope.launch {
                        // The enabled state comes only from puedeVincular, which the caller
                        // computes; this card does not check the fields itself.
                        vincularConDistribuidor(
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
                content = vincularButtonContent(trabajando)
            )
        }
    }
}
