/*
 * Builds the guarantor section of the loan form from state the caller owns. If a guarantor id is
 * set, it shows that client with actions to view credit, pick again or clear; otherwise it shows a
 * button that sets elegirPara to false. The cédula card goes to the shared gallery and remove
 * helpers with the flag set to true, and receives the debtor state too. The four text fields
 * always render and are marked captured while an existing guarantor is chosen.
 */
package com.dalsavel.prestamo.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.ui.components.AvisoCedulaReservada
import com.dalsavel.prestamo.ui.components.LadoCedula
import com.dalsavel.prestamo.ui.components.TarjetaCedula
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope

/** Sección "Garante" del creador de préstamo: garante existente, o lectura de cédula + datos. */
@Composable
internal fun ColumnScope.GaranteTarjetaContent(
    scope: CoroutineScope,
    context: Context,
    garanteElegidoId: MutableState<Long?>,
    gCedula: MutableState<String>,
    gNombres: MutableState<String>,
    gApellidos: MutableState<String>,
    gTelefono: MutableState<String>,
    gFotoFrente: MutableState<String?>,
    gFotoReverso: MutableState<String?>,
    gFechaNac: MutableState<String?>,
    gSexo: MutableState<String?>,
    gVence: MutableState<String?>,
    msgGarante: MutableState<Pair<Boolean, String>?>,
    leyendoQuien: MutableState<Boolean?>,
    camara: MutableState<Pair<Boolean, LadoCedula>?>,
    fotoFrente: MutableState<String?>,
    fotoReverso: MutableState<String?>,
    cedula: MutableState<String>,
    nombres: MutableState<String>,
    apellidos: MutableState<String>,
    direccion: MutableState<String>,
    fechaNac: MutableState<String?>,
    sexo: MutableState<String?>,
    vence: MutableState<String?>,
    msgDeudor: MutableState<Pair<Boolean, String>?>,
    intento: MutableState<Boolean>,
    verCreditoDe: MutableState<Long?>,
    elegirPara: MutableState<Boolean?>,
    eGCedula: String?,
    eGNombres: String?,
    eGApellidos: String?,
    eGTelefono: String?,
) {
    // ClienteElegido returns Unit, so the let result is never null and the button after ?: renders
    // only when no id is chosen.
    garanteElegidoId.value?.let { gid ->
        ClienteElegido(
            gid,
            "${gNombres.value} ${gApellidos.value}",
            "Garante existente",
            { verCreditoDe.value = gid },
            { elegirPara.value = false },
            {
                // Clearing resets every guarantor field, photo and message together, so the form
                // returns to its blank state with nothing left from the removed client; debtor
                // state is untouched.
                garanteElegidoId.value = null
                gCedula.value = ""; gNombres.value = ""; gApellidos.value = ""
                gTelefono.value = ""; gFotoFrente.value = null; gFotoReverso.value = null
                gFechaNac.value = null; gSexo.value = null; gVence.value = null
                msgGarante.value = null
            },
        )
    } ?: OutlinedButton(
        onClick = { elegirPara.value = false },
        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
    ) { Text("Elegir garante existente") }

    // Con garante existente elegido, sus datos quedan bloqueados
    val garanteExistente = garanteElegidoId.value != null
    // Only a non-admin with an existing guarantor gets the notice instead of the card; an admin
    // keeps the card and can still replace photos.
    if (garanteExistente && !Sesion.esAdmin) {
        AvisoCedulaReservada()
    } else {
        // Both the deudor and garante states go to nuevoPrestamoScreenDesdeGaleria and nuevoPrestamoScreenQuitarFoto; the true flag
        // passed with them is what this card adds.
        TarjetaCedula(
            gFotoFrente.value, gFotoReverso.value,
            leyendoQuien.value == true,
            { lado -> camara.value = true to lado },
            { lado, uri ->
                nuevoPrestamoScreenDesdeGaleria(scope, context, fotoFrente, fotoReverso, gFotoFrente, gFotoReverso,
                    leyendoQuien, cedula, nombres, apellidos, direccion, fechaNac, sexo, vence,
                    gCedula, gNombres, gApellidos, gFechaNac, gSexo, gVence,
                    msgGarante, msgDeudor, true, lado, uri)
            },
            { lado ->
                nuevoPrestamoScreenQuitarFoto(fotoFrente, fotoReverso, gFotoFrente, gFotoReverso, true, lado)
            },
        )
        // The reading message and the birth date, sex and expiry summary appear only in the card
        // branch, so the notice case hides them.
        MensajeLectura(msgGarante.value)
        ResumenLectura(gFechaNac.value, gSexo.value, gVence.value)
    }
    // Non-digits are dropped before truncating, so pasting "001-1234567-8" gives "00112345678",
    // the full 11 digits; avisoCedula gets the filtered value for the supporting text.
    Campo(gCedula.value, { gCedula.value = it.filter(Char::isDigit).take(11) },
        "Cédula del garante", eGCedula, intento.value, keyboardType = KeyboardType.Number,
        supporting = avisoCedula(gCedula.value), capturado = garanteExistente)
    // Names and surnames take input unfiltered; each field gets its own e-prefixed message and the
    // shared intento flag.
    Campo(gNombres.value, { gNombres.value = it }, "Nombres del garante", eGNombres,
        intento.value, capturado = garanteExistente)
    Campo(gApellidos.value, { gApellidos.value = it }, "Apellidos del garante", eGApellidos,
        intento.value, capturado = garanteExistente)
    // Phone keeps at most 10 digits, so "(809) 555-1234" becomes "8095551234"; its label marks it
    // optional.
    Campo(gTelefono.value, { gTelefono.value = it.filter(Char::isDigit).take(10) },
        "Teléfono del garante (opcional)", eGTelefono, intento.value,
        keyboardType = KeyboardType.Phone, capturado = garanteExistente)
}
