package com.lanritec.unlock

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.KeyPairGenerator
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Per-tenant key material. Two independent keys per tenant:
 *
 *  - an ECDSA P-256 keypair held in the AndroidKeyStore, used to sign messages.
 *  - a random 32-byte shared secret, stored (Base64) in app preferences, used for
 *    HMAC-SHA256.
 */
object Keys {

    /**
     * The tenant string goes into the alias as is, so each tenant gets its own keystore entry.
     */
    private fun alias(tenant: String) = "lanritec_$tenant"

    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /** Create this tenant's signing keypair if it doesn't already exist. */
    fun ensureKey(tenant: String) {
        val a = alias(tenant)
        // An existing entry is kept, so the public key stays the same across calls until
        // deleteKey.
        if (keyStore().containsAlias(a)) return

        val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        // Sign-only key. The SHA-256 digest must match the SHA256withECDSA algorithm used in
        // signBytes.
        val spec = KeyGenParameterSpec.Builder(a, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build()
        gen.initialize(spec)
        gen.generateKeyPair()
    }

    /** Remove this tenant's signing keypair from the device. */
    fun deleteKey(tenant: String) {
        val ks = keyStore()
        if (ks.containsAlias(alias(tenant))) ks.deleteEntry(alias(tenant))
    }

    /** This tenant's public key, Base64. */
    fun publicKeyB64(tenant: String): String {
        ensureKey(tenant)
        // The keystore holds the public key in the certificate stored with the entry.
        val pub = keyStore().getCertificate(alias(tenant)).publicKey
        return Base64.encodeToString(pub.encoded, Base64.NO_WRAP)
    }

    /** Sign [message] with this tenant's private key. Returns Base64 DER signature. */
    fun sign(tenant: String, message: ByteArray): String {
        return Base64.encodeToString(signBytes(tenant, message), Base64.NO_WRAP)
    }

    // Raw-byte signing.
    fun signBytes(tenant: String, message: ByteArray): ByteArray {
        ensureKey(tenant)
        // AndroidKeyStore entries take no password, hence null.
        val priv = keyStore().getKey(alias(tenant), null) as PrivateKey
        val sig = Signature.getInstance("SHA256withECDSA").apply {
            initSign(priv)
            update(message)
        }
        // The ECDSA signature is DER-encoded, so its length varies by a few bytes.
        return sig.sign()
    }

    // ---- shared secret ----

    private fun sharedPrefs(ctx: Context) =
        ctx.getSharedPreferences("gs_shared", Context.MODE_PRIVATE)

    /** This tenant's 32-byte shared secret, generated on first use. */
    fun sharedKey(ctx: Context, tenant: String): ByteArray {
        val prefs = sharedPrefs(ctx)
        // A missing secret is generated and saved here, so hmac and sharedKeyB64 always return a
        // key.
        prefs.getString(tenant, null)?.let { return Base64.decode(it, Base64.NO_WRAP) }
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        prefs.edit().putString(tenant, Base64.encodeToString(key, Base64.NO_WRAP)).apply()
        return key
    }

    /** This tenant's shared secret, Base64. */
    fun sharedKeyB64(ctx: Context, tenant: String): String =
        Base64.encodeToString(sharedKey(ctx, tenant), Base64.NO_WRAP)

    /** True if a shared secret already exists on this device. */
    fun hasShared(ctx: Context, tenant: String): Boolean =
        sharedPrefs(ctx).getString(tenant, null) != null

    /** Store a shared secret given as Base64. Returns false if the key is not a valid 32-byte Base64 value. */
    fun setSharedKey(ctx: Context, tenant: String, b64: String): Boolean {
        // Base64.decode throws on malformed input; that is reported as false.
        val key = try { Base64.decode(b64, Base64.NO_WRAP) } catch (e: Exception) { return false }
        // Exactly 32 bytes are accepted, which is 44 Base64 characters.
        if (key.size != 32) return false
        sharedPrefs(ctx).edit().putString(tenant, Base64.encodeToString(key, Base64.NO_WRAP)).apply()
        return true
    }

    /** HMAC-SHA256 of [message] with this tenant's shared secret. */
    fun hmac(ctx: Context, tenant: String, message: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(sharedKey(ctx, tenant), "HmacSHA256"))
        return mac.doFinal(message)
    }

    /**
     * Only the shared secret is removed. The signing keypair is removed separately by deleteKey.
     */
    fun deleteShared(ctx: Context, tenant: String) {
        sharedPrefs(ctx).edit().remove(tenant).apply()
    }
}
