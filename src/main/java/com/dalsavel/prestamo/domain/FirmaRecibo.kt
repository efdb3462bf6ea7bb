/*
 * Signs receipt data on the device and later checks those receipts without a network connection.
 * firmar first calls asegurarLlave, which creates the Keystore key pair when the alias is missing
 * and records its public key in LlaveDao under a short fingerprint. contenido joins twelve fields
 * with "|", with the fingerprint last, and the signature is appended as a thirteenth field.
 * verificar splits the text again and finds the public key through the keyId field. It checks the
 * stored record's active flag and returns labelled, formatted fields only when the signature is
 * valid, so checking needs the DAO record but not the Keystore.
 */
package com.dalsavel.prestamo.domain

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.dalsavel.prestamo.data.DatosRecibo
import com.dalsavel.prestamo.data.LlaveDao
import com.dalsavel.prestamo.data.LlaveDispositivo
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale

/**
 * Firma y verificación offline de recibos.
 *
 * La llave es ECDSA P-256 generada dentro del Android Keystore; la llave privada
 * nunca sale de él.
 *
 * Formato del comprobante:  R1|campo1|…|keyId|firma_b64url
 *   La firma va al FINAL; los campos no se pueden modificar sin invalidarla.
 */
object FirmaRecibo {

    /**
     * Key creation, signing and certificate lookup all use this alias. Changing it leaves existing
     * keys unreachable and produces a new keyId.
     */
    private const val ALIAS = "prestamos_recibos"
    /**
     * Every receipt starts with this field, and verificar rejects any text with a different
     * prefix.
     */
    private const val VERSION = "R1"
    private const val SEP = "|"
    private val FORMATO = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

    /** Campos firmados, en orden fijo. */
    private const val CAMPOS_FIRMADOS = 12

    /**
     * Each call opens the Android Keystore, and load(null) must run before aliases or keys can be
     * read.
     */
    private fun almacen(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /** Crea (si falta) la llave en el Keystore y se asegura de registrarla. Devuelve su keyId. */
    suspend fun asegurarLlave(dao: LlaveDao): String {
        val ks = almacen()
        if (!ks.containsAlias(ALIAS)) {
            val generador = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            generador.initialize(
                KeyGenParameterSpec.Builder(
                    ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
                )
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build()
            )
            generador.generateKeyPair()
        }
        // The public key comes from the certificate the Keystore keeps for the alias, whether the
        // key was generated just now or earlier.
        val cert = ks.getCertificate(ALIAS)
        val publica = cert.publicKey.encoded
        // The keyId is the first six bytes of the SHA-256 digest of the encoded public key,
        // written as twelve uppercase hex characters.
        val keyId = huella(publica)
        // Inserting only when the fingerprint is unknown makes repeated calls add no duplicate
        // record for the same key.
        if (dao.porKeyId(keyId) == null) {
            dao.insertar(
                LlaveDispositivo(
                    keyId = keyId,
                    dispositivo = Build.MODEL ?: "Celular",
                    clavePublicaB64 = Base64.getEncoder().encodeToString(publica),
                    creada = System.currentTimeMillis()
                )
            )
        }
        return keyId
    }

    /** Devuelve el contenido firmado seguido de su firma. */
    suspend fun firmar(d: DatosRecibo, dao: LlaveDao): String {
        val keyId = asegurarLlave(dao)
        // This is only a handle for Signature, because the private key material stays inside the
        // Keystore.
        val priv = almacen().getKey(ALIAS, null) as PrivateKey
        val mensaje = contenido(d, keyId)
        val firma = Signature.getInstance("SHA256withECDSA").run {
            initSign(priv); update(mensaje.toByteArray(Charsets.UTF_8)); sign()
        }
        // URL-safe Base64 without padding contains no "|", so the signature remains a single field
        // when verificar splits the text.
        val firmaB64 = Base64.getUrlEncoder().withoutPadding().encodeToString(firma)
        return "$mensaje$SEP$firmaB64"
    }

    /** Campos que se firman, en orden fijo. */
    private fun contenido(d: DatosRecibo, keyId: String): String {
        // Only the last four digits of the ID number are signed, so "001-1234567-8" becomes
        // "5678".
        val cedula4 = d.cedula.filter { it.isDigit() }.takeLast(4)
        // The order here defines the signed message. verificar and campos read fields by position,
        // with keyId at index 11 and the signature at index 12.
        val campos = listOf(
            VERSION, limpiar(d.numero), d.fechaMillis.toString(), limpiar(d.cliente), cedula4,
            limpiar(d.detalleCuota), dos(d.montoPagado), dos(d.descuento), dos(d.recargo),
            dos(d.saldoRestante), limpiar(d.cobrador ?: "-"), keyId
        )
        return campos.joinToString(SEP)
    }

    /** Verifica un comprobante firmado. Funciona sin internet. */
    suspend fun verificar(texto: String, dao: LlaveDao): ResultadoVerificacion {
        // Any extra "|" produces a part count other than 13, and the text is then treated as
        // FALSO.
        val partes = texto.split(SEP)
        if (partes.size != CAMPOS_FIRMADOS + 1 || partes[0] != VERSION) {
            return ResultadoVerificacion(Veredicto.FALSO, emptyMap(), null)
        }
        // Joining the first twelve parts again rebuilds exactly the string that was signed.
        val mensaje = partes.take(CAMPOS_FIRMADOS).joinToString(SEP)
        val firma = runCatching { Base64.getUrlDecoder().decode(partes[CAMPOS_FIRMADOS]) }
            .getOrNull() ?: return ResultadoVerificacion(Veredicto.FALSO, emptyMap(), null)
        val keyId = partes[CAMPOS_FIRMADOS - 1]

        // Checks run in this order: an unknown keyId first, then a revoked key, then the signature
        // itself.
        val llave = dao.porKeyId(keyId)
            ?: return ResultadoVerificacion(Veredicto.LLAVE_NO_REGISTRADA, emptyMap(), null)
        if (!llave.activa) {
            return ResultadoVerificacion(Veredicto.REVOCADA, emptyMap(), llave.dispositivo)
        }
        val pub = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(llave.clavePublicaB64)))
        // A malformed signature can make verify throw, and runCatching turns that into false so
        // the result is FALSO.
        val valida = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(pub); update(mensaje.toByteArray(Charsets.UTF_8)); verify(firma)
            }
        }.getOrDefault(false)
        return if (valida) {
            ResultadoVerificacion(Veredicto.VALIDO, campos(partes), llave.dispositivo)
        } else {
            ResultadoVerificacion(Veredicto.FALSO, emptyMap(), null)
        }
    }

    /** Rótulos legibles de los campos firmados. */
    private fun campos(p: List<String>): Map<String, String> = linkedMapOf(
        "Recibo" to p[1],
        "Fecha y hora" to fecha(p[2]),
        "Cliente" to p[3],
        "Cédula" to "•••• " + p[4],
        "Detalle" to p[5],
        "Monto pagado" to dinero(p[6]),
        "Descuento" to dinero(p[7]),
        "Mora (recargo)" to dinero(p[8]),
        "Saldo pendiente" to dinero(p[9]),
        "Cobrado por" to p[10]
    )

    /**
     * A value that does not parse shows "-". Formatting uses the device's time zone, so the
     * displayed hour depends on the device that verifies.
     */
    private fun fecha(ms: String): String =
        ms.toLongOrNull()?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).format(FORMATO) } ?: "-"

    /**
     * For example, "1234.50" becomes "RD$ 1,234.50".
     */
    private fun dinero(v: String): String =
        v.toDoubleOrNull()?.let { "RD$ " + "%,.2f".format(java.util.Locale.US, it) } ?: "-"

    /**
     * Always gives two decimals with a dot, whatever the device locale, so 1234.5 becomes
     * "1234.50".
     */
    private fun dos(v: Double) = "%.2f".format(java.util.Locale.US, v)

    /** Evita que un campo con el separador rompa el formato al verificar. */
    private fun limpiar(s: String) = s.replace(SEP, "/").replace('\n', ' ').trim()

    /** Huella corta legible de una clave pública (para identificar el dispositivo). */
    private fun huella(pub: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(pub).take(6).joinToString("") { "%02X".format(it) }
}
