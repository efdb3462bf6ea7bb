package com.dalsavel.prestamo.ui.components

/**
 * Recuerda si el aviso de vencimiento ya se mostró en esta apertura de la app.
 * Vive en MEMORIA del proceso (se reinicia al cerrar la app → vuelve a avisar la
 * siguiente apertura). Compartido por todos los casos del aviso para no
 * duplicarlos.
 */
internal object AvisoVisto { var mostrado = false }
