/*
 * Renders the debtor's ID-card section. It shows either a reserved-card notice or a photo card
 * followed by the read message and a summary of the data read from the card. The class owns none
 * of the state. It only holds MutableState holders supplied by its caller, so every write here
 * updates the caller's state and triggers recomposition. Gallery picks and photo removals go to
 * shared helpers with esGarante = false. The guarantor holders are passed along as well because
 * those helpers take both sets.
 */
package com.dalsavel.prestamo.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.ui.components.AvisoCedulaReservada
import com.dalsavel.prestamo.ui.components.LadoCedula
import com.dalsavel.prestamo.ui.components.TarjetaCedula
import kotlinx.coroutines.CoroutineScope

/**
 * The g-prefixed holders belong to the guarantor. This class never reads them directly and only
 * forwards them to the shared helpers.
 */
internal class CedulaDeudorTarjetaContent(
    private val bloqueadoDeudor: Boolean,
    private val scope: CoroutineScope,
    private val context: Context,
    private val fotoFrenteDelegate: MutableState<String?>,
    private val fotoReversoDelegate: MutableState<String?>,
    private val leyendoQuienDelegate: MutableState<Boolean?>,
    private val camaraDelegate: MutableState<Pair<Boolean, LadoCedula>?>,
    private val gFotoFrenteDelegate: MutableState<String?>,
    private val gFotoReversoDelegate: MutableState<String?>,
    private val cedulaDelegate: MutableState<String>,
    private val nombresDelegate: MutableState<String>,
    private val apellidosDelegate: MutableState<String>,
    private val direccionDelegate: MutableState<String>,
    private val fechaNacDelegate: MutableState<String?>,
    private val sexoDelegate: MutableState<String?>,
    private val venceDelegate: MutableState<String?>,
    private val gCedulaDelegate: MutableState<String>,
    private val gNombresDelegate: MutableState<String>,
    private val gApellidosDelegate: MutableState<String>,
    private val gFechaNacDelegate: MutableState<String?>,
    private val gSexoDelegate: MutableState<String?>,
    private val gVenceDelegate: MutableState<String?>,
    private val msgGaranteDelegate: MutableState<Pair<Boolean, String>?>,
    private val msgDeudorDelegate: MutableState<Pair<Boolean, String>?>
) {
    /**
     * This is an extension on ColumnScope, so it must be called inside a Column. The card, the
     * message and the summary stack vertically in that order.
     */
    @Composable
    fun ColumnScope.Content() {
        // Only admins can see a blocked debtor's card. For example, with bloqueadoDeudor true and
        // Sesion.esAdmin false, only the notice is shown.
        if (bloqueadoDeudor && !Sesion.esAdmin) {
            AvisoCedulaReservada()
            // The early return ensures that neither the card, nor the message, nor the summary is
            // composed for non-admins.
            return@Content
        }
        // onCamara stores (false, lado) in camaraDelegate. This follows the same
        // false-means-debtor convention as leyendoQuien and records which side the camera is for.
        TarjetaCedula(
            rutaFrente = fotoFrenteDelegate.value,
            rutaReverso = fotoReversoDelegate.value,
            // false indica que se está leyendo la cédula del deudor
            leyendo = leyendoQuienDelegate.value == false,
            onCamara = { lado ->
                camaraDelegate.value = (false to lado)
            },
            onGaleria = { lado, uri ->
                nuevoPrestamoScreenDesdeGaleria(
                    scope = scope,
                    context = context,
                    fotoFrente = fotoFrenteDelegate,
                    fotoReverso = fotoReversoDelegate,
                    gFotoFrente = gFotoFrenteDelegate,
                    gFotoReverso = gFotoReversoDelegate,
                    leyendo = leyendoQuienDelegate,
                    cedula = cedulaDelegate,
                    nombres = nombresDelegate,
                    apellidos = apellidosDelegate,
                    direccion = direccionDelegate,
                    fechaNac = fechaNacDelegate,
                    sexo = sexoDelegate,
                    vence = venceDelegate,
                    gCedula = gCedulaDelegate,
                    gNombres = gNombresDelegate,
                    gApellidos = gApellidosDelegate,
                    gFechaNac = gFechaNacDelegate,
                    gSexo = gSexoDelegate,
                    gVence = gVenceDelegate,
                    msgGarante = msgGaranteDelegate,
                    msgDeudor = msgDeudorDelegate,
                    esGarante = false,
                    lado = lado,
                    uri = uri
                )
            },
            onQuitar = { lado ->
                nuevoPrestamoScreenQuitarFoto(
                    fotoFrente = fotoFrenteDelegate,
                    fotoReverso = fotoReversoDelegate,
                    gFotoFrente = gFotoFrenteDelegate,
                    gFotoReverso = gFotoReversoDelegate,
                    esGarante = false,
                    lado = lado
                )
            }
        )
        // Mensaje de lectura de cédula
        MensajeLectura(msgDeudorDelegate.value)
        // The summary values are nullable strings that the gallery or camera reads fill in. How a
        // null value is displayed is left to ResumenLectura.
        ResumenLectura(
            fechaNac = fechaNacDelegate.value,
            sexo = sexoDelegate.value,
            vence = venceDelegate.value
        )
    }
}
