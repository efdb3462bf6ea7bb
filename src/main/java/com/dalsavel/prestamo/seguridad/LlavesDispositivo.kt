/*
 * Creates and uses two per-device keys in the Android Keystore: an EC secp256r1 pair for ECDSA
 * signatures and an HMAC-SHA256 secret key. Every public method reaches asegurar first, directly
 * or through publicaDer, so callers need no setup call and keys appear on first use. The public
 * key is exported as Base64 DER or shortened to a 16-hex id, while signatures come back as Base64
 * and MACs as hex.
 */
package com.dalsavel.prestamo.seguridad

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

/** Llaves por dispositivo en AndroidKeyStore. La privada nunca sale del almacén. */
object LlavesDispositivo {

    /**
     * Keys are found only by these aliases, so changing either one makes asegurar generate fresh
     * keys and changes keyId.
     */
    private const val ALIAS_FIRMA = "ipp_dispositivo"
    private const val ALIAS_HMAC = "ipp_integridad"

    /**
     * AndroidKeyStore must be loaded with null before use, and a new instance is fetched on each
     * call.
     */
    private fun almacen(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /** Genera ambas llaves si aún no existen. Idempotente. */
    fun asegurar() {
        val ks = almacen()

        // Generation runs only when the alias is missing, so later calls keep the same pair and
        // keyId stays stable.
        if (!ks.containsAlias(ALIAS_FIRMA)) {
            KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore"
            ).apply {
                initialize(
                    KeyGenParameterSpec.Builder(
                        ALIAS_FIRMA,
                        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
                    )
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build()
                )
            }.generateKeyPair()
        }

        if (!ks.containsAlias(ALIAS_HMAC)) {
            KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore"
            ).apply {
                init(
                    KeyGenParameterSpec.Builder(
                        ALIAS_HMAC,
                        KeyProperties.PURPOSE_SIGN
                    ).build()
                )
            }.generateKey()
        }
    }

    /** Llave pública X.509 (DER). */
    private fun publicaDer(): ByteArray {
        asegurar()
        // The Keystore stores a certificate for the pair, and its public key is read from there in
        // X.509 DER form.
        return almacen().getCertificate(ALIAS_FIRMA).publicKey.encoded
    }

    /** Llave pública X.509 en Base64 (DER). */
    fun publicaB64(): String =
        Base64.getEncoder().encodeToString(publicaDer())

    /** SHA-256 de la pública → primeros 16 hex. */
    fun keyId(): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(publicaDer())
        // Only 8 of the 32 digest bytes are kept, giving 16 hex chars; a byte of -1 prints as
        // "ff".
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }

    /** Firma `texto` (UTF-8) con la llave del dispositivo. → Base64 DER. */
    fun firmar(texto: String): String {
        asegurar()
        // Keystore keys have no password, so null is passed.
        val priv = almacen().getKey(ALIAS_FIRMA, null) as PrivateKey
        val sig = Signature.getInstance("SHA256withECDSA").apply {
            initSign(priv)
            // The verifier must sign over the same UTF-8 bytes.
            update(texto.toByteArray(Charsets.UTF_8))
        }.sign()
        return Base64.getEncoder().encodeToString(sig)
    }

    /** HMAC-SHA256 local (Keystore) en hex. */
    fun hmac(texto: String): String {
        asegurar()
        val llave = almacen().getKey(ALIAS_HMAC, null) as SecretKey
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(llave)
        }
        // The 32-byte MAC becomes 64 hex chars.
        return mac.doFinal(texto.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
