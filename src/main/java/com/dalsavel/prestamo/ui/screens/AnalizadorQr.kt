/*
 * Scans camera frames for QR codes and passes the raw text of the first code found to alDetectar.
 * Only one scan runs at a time, and frames arriving while it is pending are closed unread.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.camera.core.ImageAnalysis

import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

class AnalizadorQr(private val alDetectar: (String) -> Unit) : ImageAnalysis.Analyzer {
    private val scanner: BarcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
    )
    /**
     * Volatile because the task listener that clears it may run on a different thread from
     * analyze.
     */
    @Volatile private var ocupado = false

    @androidx.annotation.OptIn(markerClass = [androidx.camera.core.ExperimentalGetImage::class])
    override fun analyze(imagen: androidx.camera.core.ImageProxy) {
        val media = imagen.image
        if (ocupado || media == null) { imagen.close(); return }
        ocupado = true
        // alDetectar can fire again on later frames that show the same code, and codes without a
        // raw value are ignored.
        scanner.process(InputImage.fromMediaImage(media, imagen.imageInfo.rotationDegrees))
            .addOnSuccessListener { codigos ->
                codigos.firstOrNull()?.rawValue?.let { alDetectar(it) }
            }
            .addOnCompleteListener { ocupado = false; imagen.close() }
    }
}
