package com.lanritec.unlock

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyStore
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeysTest {
    private val app = host()
    private fun hasKey(tenant: String) = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("lanritec_$tenant")

    @Test fun addCreatesKeyAndClearsPushedMarker() {
        Enrollments.markPushed(app, "acme")
        assertTrue(Enrollments.isPushed(app, "acme"))
        Enrollments.add(app, Enrollment("acme", "Acme", "p-7", "https://c", "inv"))
        assertTrue(hasKey("acme"))
        assertFalse(Enrollments.isPushed(app, "acme"))
        assertEquals(listOf(Enrollment("acme", "Acme", "p-7", "https://c", "inv")), Enrollments.all(app))
        assertEquals("p-7", Enrollments.forTenant(app, "acme")!!.person)
    }

    @Test fun upsertKeepsCenterInviteNameAndPushedMarker() {
        Enrollments.add(app, Enrollment("acme", "Acme", "p-7", "https://c", "inv"))
        Enrollments.markPushed(app, "acme")
        Enrollments.upsert(app, "acme", "", "p-8")
        assertEquals(Enrollment("acme", "Acme", "p-8", "https://c", "inv"), Enrollments.forTenant(app, "acme"))
        assertTrue(Enrollments.isPushed(app, "acme"))
        Enrollments.upsert(app, "new", "", "x")
        assertEquals("new", Enrollments.forTenant(app, "new")!!.company)
    }

    @Test fun removeDropsEntryAndKey() {
        Enrollments.add(app, Enrollment("acme", "Acme", "p-7"))
        Enrollments.add(app, Enrollment("beta", "Beta", "q-1"))
        Enrollments.remove(app, "acme")
        assertNull(Enrollments.forTenant(app, "acme"))
        assertFalse(hasKey("acme"))
        assertEquals(listOf("beta"), Enrollments.all(app).map { it.tenant })
    }

    @Test fun allSkipsACorruptEntry() {
        app.getSharedPreferences("gs", Context.MODE_PRIVATE).edit()
            .putString("enrollments", """[{"tenant":"a","person":"p"},{"company":"no ids"},{"tenant":"b","person":"q"}]""").apply()
        assertEquals(listOf("a", "b"), Enrollments.all(app).map { it.tenant })
    }

    @Test fun signatureVerifiesWithThePublicKey() {
        val message = "open".toByteArray()
        val pub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(Keys.publicKeyB64("acme"), Base64.NO_WRAP)))
        val sig = Base64.decode(Keys.sign("acme", message), Base64.NO_WRAP)
        assertTrue(Signature.getInstance("SHA256withECDSA").apply { initVerify(pub); update(message) }.verify(sig))
    }

    @Test fun sharedKeyRulesAndHmac() {
        assertFalse(Keys.setSharedKey(app, "acme", Base64.encodeToString(ByteArray(16), Base64.NO_WRAP)))
        assertFalse(Keys.setSharedKey(app, "acme", "not base64!"))
        assertFalse(Keys.hasShared(app, "acme"))
        val key = ByteArray(32) { 7 }
        assertTrue(Keys.setSharedKey(app, "acme", Base64.encodeToString(key, Base64.NO_WRAP)))
        assertEquals(Base64.encodeToString(key, Base64.NO_WRAP), Keys.sharedKeyB64(app, "acme"))
        val expected = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(byteArrayOf(1, 2))
        assertArrayEquals(expected, Keys.hmac(app, "acme", byteArrayOf(1, 2)))
        Keys.deleteShared(app, "acme")
        assertFalse(Keys.hasShared(app, "acme"))
    }
}
