/*
 * Builds the settings screen as one scrolling column of tappable cards. Each card either calls one
 * of the navigation callbacks or sets a local flag that opens a dialog, and which cards appear
 * depends on Sesion.esAdmin and Sesion.esSuperAdmin. The dialogs are composed after the column so
 * they draw over it. They talk to AjustesViewModel through callbacks that pass back either a
 * result or an error text. The "resend everything" flow instead shares one MutableState with
 * reenviarRegistros, which drives the dialog's text and buttons while the upload runs.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.Calculate
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dalsavel.prestamo.actualizacion.FilaVersionApp
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.domain.Roles
import com.dalsavel.prestamo.ui.theme.rojo

import kotlinx.coroutines.launch

@Composable
fun AjustesScreen(
    onUsuarios: () -> Unit,
    onReglas: () -> Unit,
    onRecibo: () -> Unit,
    onVerificar: () -> Unit,
    onCierre: () -> Unit,
    onAuditoria: () -> Unit,
    onLicencia: () -> Unit,
    onCalculadora: () -> Unit,
    onCapitales: () -> Unit,
    model: AjustesViewModel = viewModel()
) {
    // Read once per composition; a null user hides the profile card and the username-correction
    // row, and also blocks that correction dialog.
    val usuario = Sesion.actual
    // Number of accounts awaiting approval, collected from the view model's flow; any value above
    // zero changes the Usuarios row's text and highlights it.
    val pendientes by model.pendientes.collectAsState()
    var cambiarClave by remember { mutableStateOf(false) }
    var recuperacionAbierta by remember { mutableStateOf(false) }
    // Holds a newly generated recovery code; while it is non-null the code dialog stays on screen.
    var codigoRecuperacion by remember { mutableStateOf<String?>(null) }
    var corregirAbierto by remember { mutableStateOf(false) }

    var reenviar by remember { mutableStateOf(false) }
    // The MutableState object is kept, not just delegated, so the same state can be handed to
    // reenviarRegistros while the line below reads and writes it as a plain variable.
    val estadoReenvio = remember { mutableStateOf<String?>(null) }
    var reenviando by estadoReenvio

    // Tied to this composition, so coroutines launched from it stop when the screen leaves
    // composition.
    val alcance = rememberCoroutineScope()
    if (reenviar) {
        AlertDialog(
            onDismissRequest = {
                if (reenviando == null || reenviando!!.startsWith("Listo")) {
                    reenviar = false; reenviando = null
                }
            },
            title = { Text("Reenviar todo al servidor") },
            text = {
                Text(
                    if (reenviando != null) reenviando!!
                    else "Se vuelven a subir todos los registros de este teléfono. " +
                        "El servidor ignora lo que ya tiene, así que no se duplica nada. " +
                        "Úsalo con internet y cuando el servidor ya esté actualizado."
                )
            },
            confirmButton = {
                if (reenviando == null) {
                    // The status is set to "Preparando…" before launching so the Reenviar button
                    // disappears on the next frame, which keeps a second tap from starting a
                    // second upload.
                    Button(onClick = {
                        reenviando = "Preparando…"
                        alcance.launch {
                            // reenviarRegistros writes each status into reenviando. Any text not
                            // beginning with "Listo" leaves the dialog open with no buttons. The
                            // scope comes from rememberCoroutineScope, so leaving this screen
                            // cancels the upload.
                            reenviarRegistros(estadoReenvio)
                        }
                    }) { Text("Reenviar") }
                } else if (reenviando!!.startsWith("Listo")) {
                    // Clearing both the flag and the status means the dialog opens fresh, with its
                    // Reenviar button, the next time.
                    TextButton(onClick = { reenviar = false; reenviando = null }) { Text("Aceptar") }
                }
            },
            dismissButton = {
                if (reenviando == null) {
                    // Only reached while the status is null, so closing needs no status reset.
                    TextButton(onClick = { reenviar = false }) { Text("Cancelar") }
                }
            }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("Ajustes", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)

        if (usuario != null) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // take(1) on an empty name yields an empty string, so the avatar is blank
                        // rather than failing.
                        Text(
                            usuario.nombre.take(1).uppercase(),
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge
                        )
                    }
                    Spacer(Modifier.width(14.dp))
                    Column {
                        Text(usuario.nombre, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                        // Shows the login name with an @ and the role's display name from
                        // Roles.nombre.
                        Text(
                            "@${usuario.usuario} · ${Roles.nombre(usuario.rol)}",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }

        // Si el usuario trae "/" u otro prefijo, invita a corregirlo.
        if (usuario != null && usuarioLimpio(usuario.usuario) != usuario.usuario) {
            // Shown only when cleaning changes the name, e.g. "sucursal/@ana " becomes "ana" after
            // substringAfterLast('/') gives "@ana ", trimStart('@') gives "ana " and trim gives
            // "ana".
            FilaAjuste(
                "Corregir mi nombre de usuario",
                "Tu usuario quedará como @${usuarioLimpio(usuario.usuario)} (toca para corregirlo)",
                Icons.Rounded.Badge, resaltar = true
            ) { corregirAbierto = true }
        }

        // Admins get an "Equipo" header and others get "Mi turno"; either way the Cierre de turno
        // row below sits under that header.
        if (Sesion.esAdmin) Grupo("Equipo")
        if (Sesion.esAdmin) {
            // Pluralises the pending count: 1 gives "1 cuenta espera tu aprobación", 3 gives "3
            // cuentas esperan tu aprobación"; with 0 the row shows the neutral description.
            FilaAjuste(
                "Usuarios",
                if (pendientes > 0) "$pendientes ${if (pendientes == 1) "cuenta espera" else "cuentas esperan"} tu aprobación"
                else "Cobradores, roles, zonas y aprobaciones",
                Icons.Rounded.People, resaltar = pendientes > 0, onClick = onUsuarios
            )
        }
        if (!Sesion.esAdmin) Grupo("Mi turno")

        FilaAjuste(
            "Cierre de turno",
            "Cuadra el efectivo de tu turno",
            Icons.Rounded.Payments, onClick = onCierre
        )

        Grupo("Negocio")
        // Every user sees this row; only the subtitle changes with the role, and the same onReglas
        // callback runs for both.
        FilaAjuste(
            "Reglas de préstamos",
            if (Sesion.esAdmin) "Mínimos, sugerencias y penas"
            else "Ver reglas (solo el administrador las cambia)",
            Icons.Rounded.Settings, onClick = onReglas
        )

        // Capitales y recibo, solo para el administrador.
        if (Sesion.esAdmin) {
            FilaAjuste(
                "Capitales", "Capital inicial, aportes, retiros y gastos",
                Icons.Rounded.AccountBalance, onClick = onCapitales
            )
            FilaAjuste(
                "Recibo e impresora", "Qué se imprime, logo, mensaje y ancho del papel",
                Icons.Rounded.Print, onClick = onRecibo
            )
        }

        FilaAjuste(
            "Verificar un recibo",
            "Escanea el QR de un recibo para comprobar que es auténtico",
            Icons.Rounded.Verified, onClick = onVerificar
        )

        Grupo("Herramientas")
        FilaAjuste(
            "Calculadora de préstamos", "Cuota, cuánto prestar y comparar planes. Envía la cotización por WhatsApp",
            Icons.Rounded.Calculate, onClick = onCalculadora
        )

        // Solo el administrador reenvía todo al servidor.
        if (Sesion.esAdmin) {
            // Only sets the flag; the confirmation dialog at the top of this function does the
            // work.
            FilaAjuste(
                "Reenviar todo al servidor",
                "Si el servidor rechazó cambios (por ejemplo, después de actualizarlo), vuelve a subir todo lo de este teléfono",
                Icons.Rounded.CloudUpload, onClick = { reenviar = true }
            )
        }

        Grupo("Seguridad")
        FilaAjuste(
            "Cambiar mi contraseña", "Pide tu contraseña actual y guarda la nueva",
            Icons.Rounded.Key, onClick = { cambiarClave = true }
        )
        // El código de recuperación solo lo genera el superadmin.
        if (Sesion.esSuperAdmin) {
            FilaAjuste(
                "Código de recuperación", "Genera un código nuevo por si olvidas la contraseña",
                Icons.Rounded.Lock, onClick = { recuperacionAbierta = true }
            )
        }

        // La auditoría es del administrador.
        if (Sesion.esAdmin) FilaAjuste("Auditoría", "Quién hizo qué y cuándo", Icons.Rounded.History, onClick = onAuditoria)

        // La suscripción solo la ve el administrador.
        if (Sesion.esAdmin) {
            Grupo("Suscripción")
            // Superadmins see an extra "servidor" mention in the subtitle; the destination is the
            // same.
            FilaAjuste(
                "Mi suscripción",
                if (Sesion.esSuperAdmin) "Días para renovar, equipos, conexión y servidor"
                else "Días para renovar, equipos y conexión",
                Icons.Rounded.VerifiedUser, onClick = onLicencia
            )
        }

        Grupo("App")
        // Version row from the actualizacion package, placed under the "App" header.
        FilaVersionApp()

        Spacer(Modifier.height(4.dp))
        // The logout button calls Sesion.cerrar directly and takes no navigation callback.
        OutlinedButton(
            onClick = { Sesion.cerrar() },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(16.dp)
        ) { Text("Cerrar sesión") }
    }

    // Each dialog below is composed only while its flag or value is set; clearing it in the
    // dialog's close callback removes the dialog.
    if (cambiarClave) {
        DialogoCambiarClave(model, onCerrar = { cambiarClave = false })
    }
    if (recuperacionAbierta) {
        // A successful generation closes the password dialog and stores the code in one step, so
        // the code dialog takes its place.
        DialogoConfirmarClave(model, onCerrar = { recuperacionAbierta = false }, onCodigo = {
            recuperacionAbierta = false
            codigoRecuperacion = it
        })
    }
    // Closing the code dialog clears the stored code, which removes it.
    codigoRecuperacion?.let { codigo ->
        DialogoCodigoRecuperacion(codigo, "Listo") { codigoRecuperacion = null }
    }
    if (corregirAbierto && usuario != null) {
        // Passes both the current and the cleaned name so the dialog can show the change before it
        // is confirmed.
        DialogoCorregirUsuario(model, usuario.usuario, usuarioLimpio(usuario.usuario)) {
            corregirAbierto = false
        }
    }
}

/**
 * Section header: the title is upper-cased and tinted with the primary colour, with a small top
 * offset to separate groups.
 */
@Composable
private fun Grupo(titulo: String) {
    Text(
        titulo.uppercase(),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 4.dp, top = 6.dp)
    )
}

/**
 * Two-stage dialog: it asks for the password, then, once the view model returns the new username,
 * switches to a confirmation view.
 */
@Composable
private fun DialogoCorregirUsuario(
    model: AjustesViewModel, actual: String, nuevo: String, onCerrar: () -> Unit
) {
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    // Non-null once the correction succeeds; it switches the title, body and buttons to the done
    // state and hides Cancelar.
    var listo by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onCerrar,
        title = { Text(if (listo != null) "Usuario corregido" else "Corregir mi usuario") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (listo != null) {
                    Text("Desde ahora entras con el usuario:")
                    Text(listo.toString(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Tu contraseña y tu código de recuperación no cambian.",
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    Text(
                        "Ahora entras como \"$actual\". Quedará como \"$nuevo\".",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        "Tu contraseña no cambia. Escríbela para confirmar.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    CampoAcceso(
                        password, { password = it; error = null }, "Tu contraseña",
                        true, null, ImeAction.Done
                    )
                    error?.let { Text(it, color = rojo, style = MaterialTheme.typography.bodySmall) }
                }
            }
        },
        confirmButton = {
            if (listo != null) {
                Button(onClick = onCerrar) { Text("Listo") }
            } else {
                // The callback gets either a new username or an error text; a non-null username
                // wins and moves the dialog to its done state.
                Button(onClick = {
                    model.corregirUsuario(password) { usuarioNuevo, err ->
                        if (usuarioNuevo != null) listo = usuarioNuevo else error = err
                    }
                }) { Text("Corregir") }
            }
        },
        dismissButton = {
            if (listo == null) {
                TextButton(onClick = onCerrar) { Text("Cancelar") }
            }
        }
    )
}

/**
 * Settings card used for every row: the whole card is clickable, and resaltar paints the detail
 * text in rojo instead of the dimmed onSurface colour.
 */
@Composable
private fun FilaAjuste(
    titulo: String,
    detalle: String,
    icono: ImageVector,
    resaltar: Boolean = false,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon gets no content description; the title text beside it carries the meaning.
            Icon(icono, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(14.dp))
            Column {
                Text(titulo, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                Text(
                    detalle,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (resaltar) rojo else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                )
            }
        }
    }
}

/**
 * Password change dialog; it stays open on error and closes itself only when the view model
 * reports success.
 */
@Composable
private fun DialogoCambiarClave(model: AjustesViewModel, onCerrar: () -> Unit) {
    var actual by remember { mutableStateOf("") }
    var nueva by remember { mutableStateOf("") }
    var nueva2 by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Example: actual "x", nueva and nueva2 both "abc123" gives true; nueva "abc12" has 5
    // characters and gives false, as does a mismatch or an empty current password.
    val valido = actual.isNotEmpty() && nueva.length >= 6 && nueva == nueva2

    AlertDialog(
        onDismissRequest = onCerrar,
        title = { Text("Cambiar contraseña") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only edits to the current password clear the server error, since that is the
                // field most likely to be wrong.
                CampoAcceso(actual, { actual = it; error = null }, "Contraseña actual", true)
                // The length hint appears only after typing starts, so an empty field shows no
                // error.
                CampoAcceso(nueva, { nueva = it }, "Nueva contraseña", true,
                    if (nueva.isNotEmpty() && nueva.length < 6) "Mínimo 6 caracteres" else null)
                // Compared against nueva on each recomposition, so the hint updates when either
                // field changes.
                CampoAcceso(nueva2, { nueva2 = it }, "Repite la nueva contraseña", true,
                    if (nueva2.isNotEmpty() && nueva2 != nueva) "No coincide" else null,
                    ImeAction.Done)
                error?.let { Text(it, color = rojo, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            Button(enabled = valido, onClick = {
                model.cambiarMiClave(actual, nueva) { err ->
                    if (err == null) onCerrar() else error = err
                }
            }) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClick = onCerrar) { Text("Cancelar") } }
    )
}

/**
 * Asks for the current password before a recovery code is generated; the code itself is shown by a
 * separate dialog.
 */
@Composable
private fun DialogoConfirmarClave(model: AjustesViewModel, onCerrar: () -> Unit, onCodigo: (String) -> Unit) {
    var clave by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onCerrar,
        title = { Text("Código de recuperación") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Escribe tu contraseña para confirmar. El código anterior dejará de servir.",
                    style = MaterialTheme.typography.bodySmall)
                CampoAcceso(clave, { clave = it; error = null }, "Tu contraseña",
                    true, null, ImeAction.Done)
                error?.let { Text(it, color = rojo, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            Button(enabled = clave.isNotEmpty(), onClick = {
                model.generarCodigo(clave) { codigo, err ->
                    if (codigo != null) onCodigo(codigo) else error = err
                }
            }) { Text("Generar") }
        },
        dismissButton = { TextButton(onClick = onCerrar) { Text("Cancelar") } }
    )
}

// Quita lo que va antes de la última "/", las "@" iniciales y los espacios.
internal fun usuarioLimpio(u: String): String =
    u.substringAfterLast('/').trimStart('@').trim()
