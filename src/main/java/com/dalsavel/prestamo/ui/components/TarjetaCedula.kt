/*
 * Renders a card for the front and back photos of an identity document and a full-screen viewer
 * for them. The card takes each side's file path, the reading flag and callbacks, and each slot
 * sends its camera, gallery and delete actions back to the caller tagged with its LadoCedula. The
 * caller owns the paths and updates them, and the card only redraws from what it is given. Tapping
 * a thumbnail stores an index into the list of existing photos, which opens VisorFoto in a dialog
 * until its close action resets that index to null.
 */
package com.dalsavel.prestamo.ui.components

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddAPhoto
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.dalsavel.prestamo.ui.theme.verde
import java.io.File

/**
 * Tarjeta con las dos ranuras de la cédula (frente y reverso). Cada ranura permite tomar la
 * foto con la cámara, cargarla de la galería o borrarla. Toca una miniatura para verla
 * ampliada; si hay frente y reverso, el visor muestra ambas.
 */
@Composable
fun TarjetaCedula(
    rutaFrente: String?,
    rutaReverso: String?,
    leyendo: Boolean,
    onCamara: (LadoCedula) -> Unit,
    onGaleria: (LadoCedula, Uri) -> Unit,
    onQuitar: (LadoCedula) -> Unit,
    modifier: Modifier = Modifier
) {
    // Índice de la foto abierta en el visor, o null si está cerrado.
    var visor by remember { mutableStateOf<Int?>(null) }
    // The list holds zero, one or two (label, path) pairs, with front before back, and any side
    // without a path is dropped, so indices shift. For example, with only the back present the
    // list is [back] and the back sits at index 0.
    val fotos = listOfNotNull(
        rutaFrente?.let { "Cédula · frente" to it },
        rutaReverso?.let { "Cédula · reverso" to it }
    )
    // El reverso va después del frente solo si el frente tiene foto.
    val indiceReverso = if (rutaFrente != null) 1 else 0

    // The card holds only the slots and the reading indicator, while the viewer dialog further
    // down sits outside it.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Column {
                Text(
                    "Foto de la cédula",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    "Opcional. Escanéala y llenamos los datos por ti. Toca una foto para ampliarla.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                )
            }

            // A thumbnail is clickable only when its path is non-null, so onVer can set index 0
            // only when the front exists, and index 0 is then the front.
            SlotFoto(
                lado = LadoCedula.FRENTE,
                rutaFoto = rutaFrente,
                onCamara = { onCamara(LadoCedula.FRENTE) },
                onGaleria = { onGaleria(LadoCedula.FRENTE, it) },
                onQuitar = { onQuitar(LadoCedula.FRENTE) },
                onVer = { visor = 0 }
            )
            // The back's viewer index comes from indiceReverso, so it matches the back's position
            // in fotos whether or not a front photo exists.
            SlotFoto(
                lado = LadoCedula.REVERSO,
                rutaFoto = rutaReverso,
                onCamara = { onCamara(LadoCedula.REVERSO) },
                onGaleria = { onGaleria(LadoCedula.REVERSO, it) },
                onQuitar = { onQuitar(LadoCedula.REVERSO) },
                onVer = { visor = indiceReverso }
            )

            // The spinner row only shows progress and does not disable the slots' buttons while
            // leyendo is true.
            if (leyendo) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Leyendo la cédula…",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }

    // Because the viewer is composed only while visor is non-null, closing it removes the dialog
    // and its pager state, and reopening starts again at the tapped index.
    visor?.let { indice ->
        VisorFoto(fotos = fotos, indiceInicial = indice, onCerrar = { visor = null })
    }
}

/** Una ranura de cédula: miniatura, etiqueta y botones de cámara/galería/borrar. */
@Composable
private fun SlotFoto(
    lado: LadoCedula,
    rutaFoto: String?,
    onCamara: () -> Unit,
    onGaleria: (Uri) -> Unit,
    onQuitar: () -> Unit,
    onVer: () -> Unit
) {
    // Each slot registers its own picker launcher, so a picked image returns to the side that
    // asked for it. A null Uri means the user left the picker without choosing, and then onGaleria
    // is not called.
    val galeria = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> uri?.let(onGaleria) }
    // The primary colour is read once and reused for the empty tint, the dashed border and the
    // icon.
    val color = MaterialTheme.colorScheme.primary

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Miniatura proporcional a la cédula; toca para verla ampliada.
        Box(
            modifier = Modifier
                .width(104.dp)
                .aspectRatio(1.586f)
                .clip(RoundedCornerShape(14.dp))
                .clickable(enabled = rutaFoto != null, onClick = { onVer() })
                .background(color.copy(alpha = 0.07f))
                // Borde punteado para una ranura vacía.
                .then(
                    if (rutaFoto == null) Modifier.drawBehind {
                        // The dash intervals 14 and 10 are in raw pixels, while the stroke width
                        // and corner radius are converted from dp. The stroke straddles the box
                        // edge and the earlier clip trims its outer half, so about 1dp of the 2dp
                        // line stays visible.
                        drawRoundRect(
                            color = color.copy(alpha = 0.5f),
                            cornerRadius = CornerRadius(14.dp.toPx()),
                            style = Stroke(
                                width = 2.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(14f, 10f))
                            )
                        )
                    } else Modifier
                ),
            contentAlignment = Alignment.Center
        ) {
            // The box is 104dp wide and the 1.586 ratio makes it about 104 / 1.586 ≈ 65.6dp tall.
            // An empty slot shows only the add-photo icon there.
            if (rutaFoto == null) {
                Icon(
                    Icons.Rounded.AddAPhoto,
                    contentDescription = null,
                    tint = color.copy(alpha = 0.7f)
                )
            } else {
                // Coil loads the image from the local file path, and Crop fills the whole
                // thumbnail while cutting off whatever overflows the ratio.
                AsyncImage(
                    model = File(rutaFoto),
                    contentDescription = "Foto ${lado.etiqueta}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }

        // Weight 1 lets this column take all the width left over after the fixed 104dp thumbnail
        // and the 12dp gap.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        lado.etiqueta,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold
                    )
                    // A slot with a photo shows a green ready mark, and an empty slot shows the
                    // side's detalle text instead.
                    if (rutaFoto != null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Rounded.CheckCircle,
                                contentDescription = null,
                                tint = verde,
                                modifier = Modifier.size(14.dp)
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                "Foto lista",
                                style = MaterialTheme.typography.labelSmall,
                                color = verde
                            )
                        }
                    } else {
                        Text(
                            lado.detalle,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                        )
                    }
                }
                // The delete button appears only when a photo exists, so onQuitar is never offered
                // for an empty slot.
                if (rutaFoto != null) {
                    IconButton(onClick = onQuitar, modifier = Modifier.size(32.dp)) {
                        Icon(
                            Icons.Rounded.Close,
                            contentDescription = "Borrar foto",
                            tint = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
            // Dos acciones iguales: icono + texto completo.
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The camera action is handed straight to the caller, and the slot itself launches
                // nothing for it.
                BotonFoto(
                    texto = "Cámara",
                    icono = Icons.Rounded.PhotoCamera,
                    modifier = Modifier.weight(1f),
                    onClick = onCamara
                )
                // The gallery button opens the system visual media picker limited to images, and
                // its result comes back through the launcher defined above.
                BotonFoto(
                    texto = "Galería",
                    icono = Icons.Rounded.PhotoLibrary,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        galeria.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    }
                )
            }
        }
    }
}

/** Botón de una acción de foto: icono y texto en una sola línea. */
@Composable
private fun BotonFoto(
    texto: String,
    icono: ImageVector,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Both buttons share the row through equal weights. The fixed 38dp height and the narrow 6dp
    // side padding help the icon and the single-line label fit at that width.
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier.height(38.dp),
        shape = RoundedCornerShape(12.dp),
        contentPadding = PaddingValues(horizontal = 6.dp)
    ) {
        // The icon has no content description because the text beside it already names the action.
        Icon(
            imageVector = icono,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = texto,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1
        )
    }
}

/**
 * Visor a pantalla completa de una o varias fotos (etiqueta, ruta). Se desliza entre ellas,
 * empezando en [indiceInicial]; la X lo cierra.
 */
@Composable
fun VisorFoto(
    fotos: List<Pair<String, String>>,
    indiceInicial: Int = 0,
    onCerrar: () -> Unit
) {
    // Turning off the platform default width lets the dialog span the full screen, and
    // onDismissRequest also runs onCerrar when the dialog is dismissed by a back press.
    Dialog(onDismissRequest = onCerrar, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The page count is read through a lambda from fotos.size, and the pager starts on
        // indiceInicial. For example, with both photos present and the back tapped, it opens on
        // page 1.
        val pagina = rememberPagerState(initialPage = indiceInicial) { fotos.size }
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Each page puts the label above the image, and swiping moves between the entries in
            // fotos in list order.
            HorizontalPager(state = pagina, modifier = Modifier.fillMaxSize()) { i ->
                val (etiqueta, ruta) = fotos[i]
                Column(Modifier.fillMaxSize()) {
                    Text(
                        etiqueta,
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(16.dp)
                    )
                    // Fit scales the whole image into the space under the label without cropping,
                    // unlike the thumbnail.
                    AsyncImage(
                        model = File(ruta),
                        contentDescription = etiqueta,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
            }
            // The close button is declared after the pager in the same Box, so it is drawn above
            // the pages at the top-right corner.
            IconButton(onClick = onCerrar, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                Icon(Icons.Rounded.Close, contentDescription = "Cerrar", tint = Color.White)
            }
        }
    }
}
