/*
 * Shows a confirmation dialog that gates an action behind a typed reason and a fresh check of the
 * session user's password against the stored hash. Pressing the button loads that user from the
 * database on a background dispatcher and verifies the password. Only on success is the trimmed
 * reason handed to the caller's suspend callback, whose result either closes the dialog (null) or
 * is shown as an error. Fields, the busy flag and the failure count live in remembered state, so
 * they reset only when the dialog leaves composition.
 */
package com.dalsavel.prestamo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.domain.Seguridad
import com.dalsavel.prestamo.ui.theme.rojo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pide el motivo y la contraseña del administrador para confirmar la acción.
 *
 * Solo el administrador puede usarlo: si quien entró no lo es, no verá nada para
 * escribir. Máximo tres intentos.
 */
@Composable
fun ConfirmarConClave(
    titulo: String,
    mensaje: String,
    boton: String = "Eliminar",
    extra: @Composable ColumnScope.() -> Unit = {},
    onCancelar: () -> Unit,
    // Devuelve null si todo salió bien (entonces se cierra), o el mensaje de error a mostrar.
    onConfirmar: suspend (motivo: String) -> String?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var motivo by remember { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }
    // While true, outside taps, both buttons and repeated clicks are blocked until the check and
    // the callback finish.
    var trabajando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Counts only wrong passwords; errors returned by onConfirmar do not use up an attempt.
    var intentos by remember { mutableStateOf(0) }

    AlertDialog(
        onDismissRequest = { if (!trabajando) onCancelar() },
        confirmButton = {
            Button(
                enabled = Sesion.esAdmin && !trabajando && motivo.trim().length >= 5 &&
                        clave.isNotEmpty() && intentos < 3,
                colors = ButtonDefaults.buttonColors(containerColor = rojo),
                onClick = {
                    trabajando = true
                    error = null
                    scope.launch {
                        // The database lookup and hash check run off the main thread, and the
                        // state updates below happen back on the composition scope.
                        val correcto = withContext(Dispatchers.Default) {
                            // A missing session is treated as a wrong password and uses up an
                            // attempt.
                            val u = Sesion.actual ?: return@withContext false
                            // The user is read again by id, so the hash compared is the one stored
                            // in the database rather than the session copy; a missing row also
                            // counts as a failure.
                            val admin = BaseDatos.obtener(context).usuarioDao().porId(u.id)
                                ?: return@withContext false
                            Seguridad.verificar(clave, admin.claveHash)
                        }
                        if (!correcto) {
                            // On the third failure intentos becomes 3, the longer message is
                            // shown, and the button's intentos < 3 condition keeps it disabled.
                            intentos++
                            error = if (intentos >= 3)
                                "Contraseña incorrecta 3 veces. Cierra y vuelve a intentarlo."
                            else "Contraseña incorrecta."
                            trabajando = false
                            // Returns without calling onConfirmar, leaving the typed password in
                            // place for another try.
                            return@launch
                        }
                        // The enable rule checks the trimmed length, so "  abc  " trims to 3
                        // characters and the button stays disabled.
                        val r = onConfirmar(motivo.trim())
                        trabajando = false
                        // Success closes the dialog through onCancelar, the same path as Cancel; a
                        // returned error stays on screen with the button enabled again.
                        if (r == null) onCancelar() else error = r
                    }
                },
            ) { Text(if (trabajando) "Un momento…" else boton) }
        },
        dismissButton = {
            TextButton(enabled = !trabajando, onClick = onCancelar) { Text("Cancelar") }
        },
        title = { Text(titulo) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(mensaje, style = MaterialTheme.typography.bodyMedium)
                // Caller content goes between the message and the fields and is shown even to
                // non-admins.
                extra()
                if (!Sesion.esAdmin) {
                    Text(
                        "Solo un administrador puede hacer esto.",
                        color = rojo,
                    )
                } else {
                    // The reason is cut to 150 characters as it is typed.
                    OutlinedTextField(
                        value = motivo,
                        onValueChange = { motivo = it.take(150) },
                        label = { Text("Motivo (obligatorio)") },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                    )
                    OutlinedTextField(
                        value = clave,
                        onValueChange = { clave = it },
                        label = { Text("Contraseña (la del administrador)") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                    )
                }
                // Shows both the wrong-password messages and errors returned by the callback.
                error?.let {
                    Text(it, color = rojo, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}
