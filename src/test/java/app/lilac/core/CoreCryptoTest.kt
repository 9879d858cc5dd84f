/*
 * Drives the Tink-based identity code as the app does: sealing to a public keyset, identities
 * derived from 16-byte seeds, adding signing keys where they are missing, restoring through
 * MailboxStore from a revealed seed, and parsing the recovery phrase. assertVerifies checks each
 * signature twice, with Tink's keyset verifier and with Ed25519Verify over the raw key, so the
 * keyset form and the raw form must agree. invalid() turns an expected InvalidPhrase into its
 * message for the wording checks.
 */
package app.lilac.core

import com.google.crypto.tink.PublicKeyVerify
import com.google.crypto.tink.TinkJsonProtoKeysetFormat
import com.google.crypto.tink.subtle.Ed25519Verify
import java.security.GeneralSecurityException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The core crypto as the app drives it: sealing, seeded identities, the recovery phrase. */
@RunWith(RobolectricTestRunner::class)
class CoreCryptoTest {

    @Test
    fun sealsToAPublicKeysetAndOnlyItsOwnerOpens() {
        val alice = TinkIdentityFactory.generate()
        val bob = TinkIdentityFactory.generate()
        val sealed = TinkSealer(alice).seal("hello bob".encodeToByteArray(), bob.publicKeysetJson)

        assertEquals("hello bob", TinkSealer(bob).open(sealed).decodeToString())
        // Opening with the sender's own keys must throw; if it returns, fail raises an
        // AssertionError, which this catch lets through.
        try {
            TinkSealer(alice).open(sealed)
            fail("opened with the wrong keys")
        } catch (_: GeneralSecurityException) {
        }
    }

    @Test
    fun seedGivesTheSameIdentityEveryTimeAndItSigns() {
        val seed = TinkIdentityFactory.newSeedEntropy()
        assertEquals(16, seed.size)
        val a = TinkIdentityFactory.fromSeed(seed)
        val b = TinkIdentityFactory.fromSeed(seed)
        // Comparing encode() checks the whole identity, private keys included, not just the public
        // half.
        assertArrayEquals(a.encode(), b.encode())
        assertArrayEquals(TinkSigner.rawPublicKey(a.signPublicKeysetJson!!), TinkSigner.rawPublicKey(b.signPublicKeysetJson!!))
        assertNotEquals(a.publicKeysetJson, TinkIdentityFactory.fromSeed(TinkIdentityFactory.newSeedEntropy()).publicKeysetJson)

        assertVerifies(a)
        // The derived identity seals and opens like any other.
        assertEquals("x", TinkSealer(b).open(TinkSealer(a).seal("x".encodeToByteArray(), a.publicKeysetJson)).decodeToString())
    }

    @Test
    fun ensureSigningAddsSigningKeysOnlyWhenMissing() {
        val full = TinkIdentityFactory.generate()
        // Identity check: an identity that can already sign comes back as the same object, not a
        // copy.
        assertTrue(TinkIdentityFactory.ensureSigning(full) === full)

        val old = Identity(full.privateKeysetJson, full.publicKeysetJson)
        assertFalse(old.canSign)
        val migrated = TinkIdentityFactory.ensureSigning(old)
        assertTrue(migrated.canSign)
        // The sealing public keyset is unchanged, so peers holding it can still seal to this
        // identity.
        assertEquals(old.publicKeysetJson, migrated.publicKeysetJson)
        assertVerifies(migrated)
    }

    @Test
    fun mailboxStoreRestoresTheSameIdentityFromItsSeed() = runBlocking {
        val vault = MemoryStore()
        val created = MailboxStore(vault, TinkIdentityFactory).loadOrCreate()
        assertFalse(created.restored)
        // A second MailboxStore over the same vault can reveal the seed, so the seed lives in the
        // vault, not in the object.
        val seed = MailboxStore(vault, TinkIdentityFactory).revealSeed()!!

        val restored = MailboxStore(MemoryStore(), TinkIdentityFactory).installFromSeed(seed)
        assertArrayEquals(created.identity.encode(), restored.identity.encode())
        assertArrayEquals(created.identity.encode(), MailboxStore(vault, TinkIdentityFactory).loadOrCreate().identity.encode())
    }

    @Test
    fun phraseRoundTripsThroughTypedText() {
        val seed = TinkIdentityFactory.newSeedEntropy()
        val words = RecoveryPhrase.fromEntropy(seed)
        assertEquals(12, words.size)
        // Spaces, doubled gaps, a newline and capitals around the words; split must give back the
        // exact words.
        val typed = "  " + words.joinToString("  \n").uppercase() + " "
        assertEquals(words, RecoveryPhrase.split(typed))
        assertArrayEquals(seed, RecoveryPhrase.toEntropy(RecoveryPhrase.split(typed)))
    }

    @Test
    fun badPhrasesGiveHumanMessages() {
        val words = RecoveryPhrase.fromEntropy(ByteArray(16) { it.toByte() })
        assertTrue(invalid(words.dropLast(1)).contains("twelve"))
        assertTrue(invalid(words + "abandon").contains("twelve"))
        assertTrue(invalid(listOf("lilacz") + words.drop(1)).contains("lilacz"))
        // Swapping two distinct words keeps every word valid but breaks the checksum.
        val swapped = words.toMutableList().apply { add(0, removeAt(11)) }
        assertTrue(invalid(swapped).contains("valid phrase"))
    }

    private fun invalid(words: List<String>): String = try {
        RecoveryPhrase.toEntropy(words)
        // fail throws AssertionError, not InvalidPhrase, so it escapes the catch; the empty string
        // only satisfies the return type.
        fail("accepted $words")
        ""
    } catch (e: InvalidPhrase) {
        e.message!!
    }

    private fun assertVerifies(identity: Identity) {
        val challenge = "challenge".encodeToByteArray()
        val sig = TinkSigner(identity).sign(challenge)
        // 64 bytes is a bare Ed25519 signature; a Tink key-id prefix would make it 69, and the raw
        // check below would then fail.
        assertEquals(64, sig.size)
        TinkJsonProtoKeysetFormat.parseKeysetWithoutSecret(identity.signPublicKeysetJson!!)
            .getPrimitive(PublicKeyVerify::class.java)
            .verify(sig, challenge)
        // Sites check the raw signature against the raw key that the Lilac ID carries.
        Ed25519Verify(TinkSigner.rawPublicKey(identity.signPublicKeysetJson!!)).verify(sig, challenge)
    }
}
