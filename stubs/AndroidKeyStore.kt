// Stand-in for the device's AndroidKeyStore, which Robolectric (the app's host here) lacks: a
// java.security Provider named AndroidKeyStore with just what Keys calls. Entries live in memory;
// key pairs are real P-256 pairs made by the JDK. The host installs it; the app never names it.
package stubs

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
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the device keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    companion object {
        private val entries = HashMap<String, KeyPair>()

        /** Puts the provider into the JVM's list (once) and empties the keystore. */
        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
            synchronized(entries) { entries.clear() }
        }
    }

    /** The certificate that the device stores with a key pair; only its public key is read. */
    private class Holder(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = throw UnsupportedOperationException()
        override fun verify(key: PublicKey?) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey?, sigProvider: String?) = throw UnsupportedOperationException()
        override fun toString() = "stand-in certificate of $key"
    }

    class Store : KeyStoreSpi() {
        private fun <T> locked(block: HashMap<String, KeyPair>.() -> T): T = synchronized(entries) { entries.block() }
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = locked { containsKey(alias) }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = locked { get(alias)?.private }
        override fun engineGetCertificate(alias: String): Certificate? = locked { get(alias)?.public?.let(::Holder) }
        override fun engineDeleteEntry(alias: String) { locked { remove(alias) } }
        override fun engineAliases(): Enumeration<String> = locked { Collections.enumeration(keys.toList()) }
        override fun engineSize() = locked { size }
        override fun engineIsKeyEntry(alias: String) = engineContainsAlias(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    /** Takes the KeyGenParameterSpec that Keys builds and stores the pair under its alias. */
    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialized")
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(s.algorithmParameterSpec) }.generateKeyPair()
            synchronized(entries) { entries[s.keystoreAlias] = pair }
            return pair
        }
    }
}
