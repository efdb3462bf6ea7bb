package com.dalsavel.prestamo

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Robolectric has no "AndroidKeyStore": this test-only provider of that name keeps the device keys
 * of `LlavesDispositivo` in memory (EC P-256 for signing, HMAC-SHA256), by the alias that the
 * KeyGenParameterSpec names. Certificates are not kept.
 */
object LlavesPrueba {
    private val llaves = mutableMapOf<String, Any>()

    /** Installs a fresh provider (a new test may run under a new class loader). */
    fun instalar() {
        Security.removeProvider("AndroidKeyStore")
        llaves.clear()
        Security.addProvider(Proveedor())
    }

    class Proveedor : Provider("AndroidKeyStore", "1.0", "Almacén de llaves de prueba") {
        init {
            put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
            put("KeyPairGenerator.EC", ParEc::class.java.name)
            put("KeyGenerator.HmacSHA256", Hmac::class.java.name)
        }
    }

    class ParEc : KeyPairGeneratorSpi() {
        private var alias = ""
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC", BouncyCastleProvider())
            .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair().also { llaves[alias] = it }
    }

    class Hmac : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "HmacSHA256").also { llaves[alias] = it }
    }

    class Almacen : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val k = llaves[alias]) {
            is KeyPair -> k.private
            is Key -> k
            else -> null
        }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (alias in llaves) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { llaves[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { llaves.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(llaves.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in llaves
        override fun engineSize(): Int = llaves.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in llaves
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }
}
