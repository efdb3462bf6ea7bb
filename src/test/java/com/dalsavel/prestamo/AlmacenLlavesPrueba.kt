/*
 * Installs an in-memory security provider under the name "AndroidKeyStore", offering a KeyStore,
 * an EC KeyPairGenerator and an HmacSHA256 KeyGenerator that share one alias-to-key map. Each
 * generator reads its alias from the KeyGenParameterSpec given to initialize, creates the key and
 * stores it under that alias. The KeyStore then answers lookups from the same map: the private
 * half or the secret key, and for EC pairs a minimal certificate wrapping the public key. instalar
 * must run before code asks for the provider. Keys stay in the object until deleted, so every test
 * in the same JVM sees earlier aliases.
 */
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
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * The host's part in tests: Android's "AndroidKeyStore" provider does not exist on the JVM, so
 * this in-memory one stands in for it (EC signing pair and HMAC key by alias), as the device
 * would give them to `LlavesDispositivo`.
 */
object AlmacenLlavesPrueba {
    /**
     * Holds a KeyPair for each EC alias and a SecretKey for each HMAC alias; generating again for
     * an alias replaces its entry.
     */
    internal val llaves = ConcurrentHashMap<String, Any>()

    /** Installs this sandbox's provider (one from an earlier sandbox would hold other classes). */
    fun instalar() {
        // Security.addProvider installs nothing if a provider with the same name is already
        // present, so the existing one is removed first.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(Proveedor())
    }

    class Proveedor : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore de prueba en memoria") {
        init {
            // The JCA creates these classes by reflection from their names, so each needs a public
            // no-argument constructor.
            put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
            put("KeyPairGenerator.EC", GeneradorPar::class.java.name)
            put("KeyGenerator.HmacSHA256", GeneradorHmac::class.java.name)
        }
    }

    /**
     * Carries only the public key: getEncoded returns that key's encoding, and verify returns
     * without checking anything.
     */
    class Certificado(private val publica: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = publica.encoded
        override fun verify(key: PublicKey?) = Unit
        override fun verify(key: PublicKey?, sigProvider: String?) = Unit
        override fun toString() = "Certificado de prueba"
        override fun getPublicKey(): PublicKey = publica
    }

    class Almacen : KeyStoreSpi() {
        /**
         * The password is ignored; an EC alias yields its private key, an HMAC alias its secret
         * key, and an unknown alias null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? =
            when (val k = llaves[alias]) { is KeyPair -> k.private; is SecretKey -> k; else -> null }
        /**
         * Only EC pairs get a certificate; for an HMAC alias this is null, and so is the chain.
         */
        override fun engineGetCertificate(alias: String): Certificate? =
            (llaves[alias] as? KeyPair)?.let { Certificado(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        /**
         * Reports the time of the call, not the time the key was generated.
         */
        override fun engineGetCreationDate(alias: String) = Date()
        /**
         * Entries can only come from the generators; every write path throws.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { llaves.remove(alias) }
        /**
         * Enumerates a copy of the aliases taken at call time.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(llaves.keys.toList())
        override fun engineContainsAlias(alias: String) = llaves.containsKey(alias)
        override fun engineSize() = llaves.size
        /**
         * Every stored alias counts as a key entry, and none as a certificate entry.
         */
        override fun engineIsKeyEntry(alias: String) = llaves.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        /**
         * KeyStore requires load before any other call; here it does nothing, since the map is
         * always ready.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class GeneradorPar : KeyPairGeneratorSpi() {
        private var alias = ""
        override fun initialize(keysize: Int, random: SecureRandom?) = Unit
        /**
         * Anything other than a KeyGenParameterSpec fails the cast with ClassCastException.
         */
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * The real work goes to the first other provider offering EC; skipping Proveedor keeps the
         * call from resolving back to this class. The curve is always secp256r1, whatever the spec
         * asked for.
         */
        override fun generateKeyPair(): KeyPair =
            KeyPairGenerator.getInstance("EC", Security.getProviders("KeyPairGenerator.EC").first { it !is Proveedor })
                .apply { initialize(ECGenParameterSpec("secp256r1")) }
                .generateKeyPair().also { llaves[alias] = it }
    }

    class GeneradorHmac : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * Makes 32 random bytes into the HMAC-SHA256 key and stores it under the alias.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "HmacSHA256").also { llaves[alias] = it }
    }
}
