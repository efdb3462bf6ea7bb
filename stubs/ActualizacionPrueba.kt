package com.dalsavel.prestamo.stubs

import java.security.MessageDigest
import org.json.JSONObject

/**
 * STAND-IN, not a real update source: publishes a version of the app on [ServidorPrueba]
 * (127.0.0.1) as the JSON description that `Actualizador` reads (`code`, `nombre`, `notas`,
 * `tamano`, `sha256`, `obligatoria`, `enlace` relative to the description) plus the file, whose
 * size and sha256 are computed from the bytes served.
 */
object ActualizacionPrueba {
    const val DESCRIPCION = "/actualizacion/version.json"

    /** Path of the served file of version [code]. */
    fun ruta(code: Long) = "/actualizacion/prestamo-$code.apk"

    /** Publishes version [code] with the file [apk]; gives the address of its description. */
    fun publicar(code: Long, nombre: String, apk: ByteArray, notas: String = "", obligatoria: Boolean = false): String {
        ServidorPrueba.archivos[ruta(code)] = apk
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val descripcion = JSONObject()
            .put("code", code).put("nombre", nombre).put("notas", notas)
            .put("tamano", apk.size).put("sha256", sha256).put("obligatoria", obligatoria)
            .put("enlace", ruta(code).substringAfterLast('/'))
        ServidorPrueba.archivos[DESCRIPCION] = descripcion.toString().toByteArray()
        return ServidorPrueba.direccion(DESCRIPCION)
    }
}
