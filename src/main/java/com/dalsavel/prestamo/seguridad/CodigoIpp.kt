package com.dalsavel.prestamo.seguridad

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Código de IPP: cuerpo cifrado con AES-GCM (el prefijo va como AAD) que lleva un JSON firmado
 * con ECDSA por el servidor.
 */
data class CodigoIpp(
    val texto: String,
    /** [ACTIVAR], [DESBLOQUEAR], [DIRECCION] o [AGENTE]. */
    val tipo: String,
    val token: String,
    val cliente: String,
    val negocio: String,
    val vence: Long,
    /** Direcciones del servidor, sin entradas en blanco. */
    val urls: List<String>,
    /** Versión de la lista de direcciones (0 si no venía). */
    val urlsVer: Int,
    /** Datos del usuario, si el código los trae. */
    val usuarioUuid: String? = null,
    val usuarioLogin: String? = null,
    val usuarioNombre: String? = null,
) {
    val esActivacion: Boolean get() = tipo == ACTIVAR
    val esDesbloqueo: Boolean get() = tipo == DESBLOQUEAR
    val esDireccion: Boolean get() = tipo == DIRECCION
    val esAgente: Boolean get() = tipo == AGENTE

    companion object {
        const val ACTIVAR = "A"
        const val DESBLOQUEAR = "D"
        const val DIRECCION = "S"
        const val AGENTE = "G"

        private const val PREFIJO = "IPP1"

        /** Llave AES-256 en hex con la que se descifra el cuerpo del código. */
        private const val LLAVE_HEX = "AES_KEY_HEX_PLACEHOLDER"

        /** Llaves públicas (X.509 en base64) confiables para verificar la firma. */
        private fun getPublicas(): List<String> = listOfNotNull(
            PUBLICA_PRODUCCION,
            if (aceptarServidorPruebas) PUBLICA_PRUEBAS else null,
        ).filter { it.startsWith("MFkw") }

        /** Si también se acepta la llave pública del servidor de pruebas. */
        @Volatile
        var aceptarServidorPruebas: Boolean = false

        /** Si [publica] es una de las llaves públicas confiables. */
        fun servidorAutorizado(publica: String): Boolean =
            publica in getPublicas()

        /** Llave pública del servidor de producción. */
        private const val PUBLICA_PRODUCCION =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEDZQKKLfsP7k669DYTvVGlFYm+/DyQrKli763/y5ZVmLzffhrWLRDEacN8r9M0Uj+74wcHC1eC1hPnAoa+HLlOg=="

        private const val PUBLICA_PRUEBAS =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEBPq1UYFYvdoqWNe9wdGl2Uu7XbZk1ov8yQzVFL5YjpuiBdzk9SqQD+uzZ7hD4ZgU2CpShSpF5s3t+JVyeV+77Q=="

        /** ¿El texto contiene algo con forma de código IPP? */
        fun pareceCodigo(texto: String?): Boolean =
            texto != null && Regex("""IPP1\.[A-Za-z0-9_\-]{40,}""").containsMatchIn(texto)

        /**
         * Abre un código: lo busca en la entrada, lo descifra, verifica la firma, valida versión y
         * vencimiento y construye el [CodigoIpp]. Falla con [CodigoInvalido] y un mensaje claro.
         */
        @Throws(CodigoInvalido::class)
        fun abrir(entrada: String, ahora: Long = System.currentTimeMillis()): CodigoIpp {
            // Toma el primer código que aparezca en la entrada.
            val cuerpo = Regex("""IPP1\.[A-Za-z0-9_\-]+""").find(entrada.trim())?.value
                ?: throw CodigoInvalido("Esto no es un código de IPP.")

            val cola: JSONObject
            try {
                // This skips the prefix and its dot, five characters in all.
                val raw = Base64.getUrlDecoder().decode(cuerpo.substring(PREFIJO.length + 1))
                // Anything under 38 bytes is rejected before decryption; the 12-byte nonce and the
                // 16-byte GCM tag alone take 28.
                if (raw.size < 38) throw IllegalArgumentException()
                val nonce = raw.copyOfRange(0, 12)
                val datos = raw.copyOfRange(12, raw.size)   // ciphertext + tag GCM (automático en doFinal)

                // Two hex characters make one byte.
                val llave = LLAVE_HEX.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                val aes = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.DECRYPT_MODE, SecretKeySpec(llave, "AES"), GCMParameterSpec(128, nonce))
                    // The prefix is authenticated as AAD, so a code whose prefix was changed fails
                    // the tag check in doFinal.
                    updateAAD(PREFIJO.toByteArray(Charsets.UTF_8))
                }
                val plano = aes.doFinal(datos)

                // Los dos primeros bytes dan el largo del JSON firmado; el resto es la firma.
                val n = ((plano[0].toInt() and 0xFF) shl 8) or (plano[1].toInt() and 0xFF)
                // Bytes 0x01 0x2C give n = 300. A length past the end of plano, or plano shorter
                // than two bytes, throws here and ends up as the generic invalid-code error below.
                val body = plano.copyOfRange(2, 2 + n)            // JSON tal cual se firmó
                val sig = plano.copyOfRange(2 + n, plano.size)    // DER ASN.1

                // Firma contra la lista de llaves confiables: basta que alguna la verifique.
                var verificada = false
                // The list is rebuilt on every call, so changing aceptarServidorPruebas applies to
                // the next code opened.
                for (llavePublicaB64 in getPublicas()) {
                    val publica = KeyFactory.getInstance("EC")
                        .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(llavePublicaB64)))
                    val ver = Signature.getInstance("SHA256withECDSA").apply {
                        initVerify(publica); update(body)
                    }
                    if (ver.verify(sig)) {
                        verificada = true
                        break
                    }
                }
                if (!verificada) throw SecurityException()
                cola = JSONObject(String(body, Charsets.UTF_8))
            } catch (e: Exception) {
                throw CodigoInvalido("Código no válido o alterado. Pide uno nuevo a tu distribuidor.")
            }

            // A missing "v" reads as 0, so it is reported as another version.
            if (cola.optInt("v") != 1) throw CodigoInvalido("Este código es de otra versión de la app.")
            val vence = cola.optLong("e")
            // This allows ten minutes of grace: a code with e = 1,000,000 still opens while ahora
            // is at most 1,600,000. A missing "e" reads as 0 and counts as expired.
            if (vence + 10 * 60_000L < ahora) throw CodigoInvalido("Este código ya venció. Pide uno nuevo.")

            val urls = cola.optJSONArray("u")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
            }.orEmpty()
            // Blank entries were already dropped, so at least one usable address remains after
            // this check.
            if (urls.isEmpty()) throw CodigoInvalido("El código no trae la dirección del servidor.")

            return CodigoIpp(
                texto = cuerpo,
                tipo = cola.optString("t"),
                token = cola.optString("i"),
                cliente = cola.optString("c").uppercase(),
                negocio = cola.optString("n"),
                vence = vence,
                urls = urls,
                urlsVer = cola.optInt("uv"),
                usuarioUuid = cola.optString("uu").ifBlank { null },
                usuarioLogin = cola.optString("ul").ifBlank { null },
                usuarioNombre = cola.optString("un").ifBlank { null },
            )
        }
    }
}
