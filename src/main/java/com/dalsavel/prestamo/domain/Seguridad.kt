package com.dalsavel.prestamo.domain

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Seguridad local pura: hash de PIN + códigos de recuperación.
 */
object Seguridad {
    // PBKDF2: deliberadamente lento, para dificultar la fuerza bruta sobre el hash.
    private const val ITERACIONES = 100_000
    private const val BITS = 256

    private fun derivar(clave: String, sal: ByteArray, iteraciones: Int): ByteArray {
        val spec = PBEKeySpec(clave.toCharArray(), sal, iteraciones, BITS)
        // BITS of 256 yields a 32-byte key, the SHA-256 output size.
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    /** Genera un hash nuevo (sal aleatoria). Formato: `iteraciones:sal:hash` en Base64. */
    fun hashear(clave: String): String {
        // A fresh 16-byte salt per call makes equal PINs store different strings.
        val sal = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = derivar(clave, sal, ITERACIONES)
        val enc = Base64.getEncoder()
        return "$ITERACIONES:${enc.encodeToString(sal)}:${enc.encodeToString(hash)}"
    }

    /** Compara [clave] contra [guardado] en tiempo constante. false si no cuadra o el formato está corrupto. */
    fun verificar(clave: String, guardado: String): Boolean = try {
        val partes = guardado.split(":")
        // The iteration count comes from the stored string, so hashes made with another count
        // still verify.
        val iteraciones = partes[0].toInt()
        val sal = Base64.getDecoder().decode(partes[1])
        val esperado = Base64.getDecoder().decode(partes[2])
        MessageDigest.isEqual(derivar(clave, sal, iteraciones), esperado)
    } catch (e: Exception) {
        // A missing part, non-numeric count or bad Base64 all end here.
        false
    }

    // -- Códigos de recuperación ---------------------------------------------------------

    // Sin caracteres ambiguos: quitados 0/O y 1/I/L, que se confunden al leerlos a mano.
    private const val ALFABETO = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

    /**
     * Genera un código nuevo de 16 caracteres (~80 bits de entropía).
     * Se muestra agrupado: "ABCD-EFGH-JKLM-NPQR".
     */
    fun generarCodigoRecuperacion(): String {
        val r = SecureRandom()
        // 32 symbols give 5 bits per character, so 16 characters give 80 bits.
        return (1..16).map { ALFABETO[r.nextInt(ALFABETO.length)] }
            .joinToString("").chunked(4).joinToString("-")
    }

    /** Normaliza para comparar: en mayúsculas, sin guiones ni espacios. */
    fun normalizarCodigo(codigo: String): String =
        codigo.uppercase().filter { it.isLetterOrDigit() }
}
