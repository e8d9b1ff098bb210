/*
 * Stand-in, not product code: the "AndroidKeyStore" JCA provider that Android has and Robolectric
 * lacks, for security/DeviceCredentialVault. It keeps AES keys in memory: a KeyStore that finds
 * them by alias, and a KeyGenerator that takes a KeyGenParameterSpec and stores the key it makes
 * under the spec's alias. The keys are plain AES keys, so the JDK's AES/GCM cipher takes them.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub {
    private const val NAME = "AndroidKeyStore"
    private class Entry(val key: SecretKey, val created: Date)
    private val keys = ConcurrentHashMap<String, Entry>()

    /** Adds the provider once per JVM (again if one from another class loader is there). */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME)?.javaClass == KeyStoreProvider::class.java) return
        Security.removeProvider(NAME)
        Security.addProvider(KeyStoreProvider())
    }

    class KeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in of the Android keystore") {
        init {
            put("KeyStore.$NAME", Store::class.java.name)
            put("KeyGenerator.AES", Generator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (stream != null) throw IllegalArgumentException("InputStream not supported")
        }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key
        override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?) =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it.key) }
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.created
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Adding or importing keys throws in this stub, while Android's keystore accepts imported
         * keys through setEntry and setKeyEntry.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            random?.let { this.random = it }
        }
        override fun engineInit(random: SecureRandom?) = unsupported()
        override fun engineInit(keysize: Int, random: SecureRandom?) = unsupported()

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenParameterSpec required" }
            val bits = if (spec.keySize > 0) spec.keySize else 128
            require(bits in setOf(128, 192, 256)) { "Unsupported AES key size: $bits" }
            // The key is a plain SecretKeySpec, so getEncoded gives its raw bytes, and the spec's
            // purposes, block modes and padding are not enforced; Android's keystore keys return
            // null from getEncoded and enforce those settings.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            keys[spec.keystoreAlias] = Entry(key, Date())
            return key
        }
    }

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not used by the app")
}
