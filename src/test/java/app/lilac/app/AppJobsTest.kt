/*
 * Exercises the app's offline flows under Robolectric, each test launching MainActivity through
 * launchApp and tapping its screens with the TestKit helpers. State carries across launches
 * through the BlockStoreVault entries under MailboxStore.SEED_KEY and VAULT_KEY and through the
 * shared preferences, so several tests launch twice and check that the second run reads what the
 * first wrote. Restore tests compare the ID copied from the Sign-in tab with the one the activity
 * computes for the expected identity.
 */
package app.lilac.app

import android.util.Base64
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import app.lilac.core.AndroidBackupCrypto
import app.lilac.core.BackupEnvelope
import app.lilac.core.BlockStoreVault
import app.lilac.core.Identity
import app.lilac.core.MailboxStore
import app.lilac.core.RecoveryPhrase
import app.lilac.core.TinkIdentityFactory
import app.lilac.core.TinkSigner
import com.google.crypto.tink.subtle.Ed25519Verify
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs that need no relay, each driven through MainActivity's screens. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    @get:Rule val rule = composeRule()

    /**
     * A getter, so each use wraps the current application context in a new BlockStoreVault instead
     * of holding one across launches.
     */
    private val vault get() = BlockStoreVault(context)
    private fun storedSeed() = runBlocking { vault.load(MailboxStore.SEED_KEY)!! }
    /**
     * Reads and decodes the identity the app persisted, so assertions check stored state rather
     * than what the screen shows.
     */
    private fun storedIdentity() = runBlocking { Identity.decode(vault.load(MailboxStore.VAULT_KEY)!!) }

    @Test
    fun startCreatesTheMailboxThenLoadsItAndListsTheChats() {
        // later = false leaves the first-run sheet open, so the test dismisses it itself and then
        // checks that a seed was already written.
        rule.launchApp(later = false) {
            rule.waitForText("Welcome to Lilac")
            rule.click("Maybe later")
            // The seed is raw entropy of exactly 16 bytes; RecoveryPhrase.fromEntropy turns this
            // same value into the words another test types.
            assertEquals(16, storedSeed().size)
            for (name in listOf("Northwind Cloud", "Greenfield Bank", "Mei Tanaka")) rule.onNodeWithText(name).assertExists()
            // All counts the three seeded chats; People counts 0 and Official 3, so tapping People
            // empties the list.
            rule.chip("All", 3).assertExists()
            rule.chip("People", 0).performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForText("Nothing here yet.")
            rule.chip("Official", 3).performSemanticsAction(SemanticsActions.OnClick)
            rule.onNodeWithText("Greenfield Bank").assertExists()
        }
        // Captured before the second launch, so a regenerated identity would show as a different
        // public keyset.
        val firstId = storedIdentity().publicKeysetJson
        // A later run loads the same identity and says so.
        rule.launchApp {
            assertEquals(false, rule.has("Welcome to Lilac"))
            rule.tab("Profile")
            rule.waitForText("welcome back")
            assertEquals(firstId, storedIdentity().publicKeysetJson)
        }
    }

    @Test
    fun anIdentityWithoutSigningKeysIsUpgradedAndABadVaultShowsTheFailedNote() {
        // Re-wraps only the two encryption keysets of a fresh identity, so the stored entry
        // carries no signing keyset.
        val old = TinkIdentityFactory.generate()
        runBlocking { vault.store(MailboxStore.VAULT_KEY, Identity(old.privateKeysetJson, old.publicKeysetJson).encode()) }
        rule.launchApp {
            // After launch the app has added signing keys: the ID has the v2 form and canSign
            // holds, while the encryption public keyset is unchanged.
            assertTrue(rule.lilacId().startsWith("lilac-id:v2:"))
            assertTrue(storedIdentity().canSign)
            assertEquals(old.publicKeysetJson, storedIdentity().publicKeysetJson)
        }
        runBlocking { vault.store(MailboxStore.VAULT_KEY, "not an identity".encodeToByteArray()) }
        // Launched directly, not through launchApp, which waits for a Chats list that a broken
        // vault never shows.
        androidx.test.core.app.ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Couldn't open your mailbox")
            rule.onNodeWithText("Vault entry is not a v1 identity").assertExists()
        }
        rule.waitForIdle()
    }

    @Test
    fun officialThreadShowsItsMessagesActionsAndMail() {
        rule.launchApp { scenario ->
            rule.click("Northwind Cloud")
            rule.waitForText("We noticed a sign-in from a new device (MacBook Air")
            rule.click("Approve this sign-in")
            rule.waitForText("Sign-in approved.")
            rule.type("Write to Northwind Cloud", "Was that you?")
            rule.icon("Send")
            rule.waitForText("Was that you?")
            rule.onNodeWithText("Write to Northwind Cloud").assertExists()
            // The system Back closes the thread, and on another tab goes to Chats, leaving the app open.
            val back = { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertFalse(it.isFinishing) } }
            back()
            rule.waitForText("Greenfield Bank")
            rule.tab("Profile")
            // Back from Profile lands on Chats, which the All chip confirms, and the isFinishing
            // check in the lambda shows the activity stayed open.
            back()
            rule.waitForIdle()
            rule.chip("All", 3).assertExists()
        }
    }

    @Test
    fun signInTabSharesAndCopiesTheRawKeyLilacId() {
        rule.launchApp {
            val id = rule.lilacId()
            val raw = TinkSigner.rawPublicKey(storedIdentity().signPublicKeysetJson!!)
            // The ID is the lilac-id:v2: prefix plus the raw signing public key in URL-safe
            // Base64, padding kept, no line breaks.
            assertEquals("lilac-id:v2:" + Base64.encodeToString(raw, Base64.NO_WRAP or Base64.URL_SAFE), id)
            rule.click("Share my ID")
            assertEquals(id, sharedText())
        }
    }

    @Test
    fun aPastedChallengeGetsASignedReplyAndAMalformedOneTheErrorLine() {
        rule.launchApp {
            rule.tab("Sign in")
            // An arbitrary six-byte nonce; the challenge encodes it without padding, while the
            // reply below is decoded with plain URL_SAFE.
            val nonce = byteArrayOf(7, 1, 9, 4, 2, 8)
            rule.type("Sign-in code", "lilac-challenge:v1:" + Base64.encodeToString(nonce, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE))
            rule.click("Sign in")
            rule.click("Copy reply")
            // The reply is lilac-auth:v1: followed by the public key and the signature, Base64
            // parts joined by a dot; the destructuring throws if split yields fewer than two.
            val (pub, sig) = clipboard().removePrefix("lilac-auth:v1:").split('.').map { Base64.decode(it, Base64.URL_SAFE) }
            assertArrayEquals(TinkSigner.rawPublicKey(storedIdentity().signPublicKeysetJson!!), pub)
            // Ed25519Verify.verify throws on a bad signature, so getting past it proves the app
            // signed exactly the nonce bytes.
            Ed25519Verify(pub).verify(sig, nonce)

            rule.type("Sign-in code", "lilac-challenge:v3:nope")
            rule.click("Sign in")
            rule.waitForText("That code didn't look right")
        }
    }

    @Test
    fun theOnboardingSheetChecksTwoWordsAndMarksThePhraseSaved() {
        rule.launchApp(later = false) {
            val words = RecoveryPhrase.fromEntropy(storedSeed())
            rule.click("Maybe later")
            // While the phrase is unsaved, Connect reopens the sheet.
            rule.tab("Connect")
            rule.click("Save my recovery phrase")
            for (w in words) rule.onAllNodesWithText(w).fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
            rule.click("I've written them down")
            // The confirm step asks for some words by 1-based position; the test finds which from
            // the Word N labels shown and uses the first two.
            val asked = words.indices.filter { rule.onAllNodesWithText("Word ${it + 1}").fetchSemanticsNodes().isNotEmpty() }
            rule.type("Word ${asked[0] + 1}", "wrong")
            rule.type("Word ${asked[1] + 1}", words[asked[1]])
            rule.click("Confirm")
            rule.waitForText("That doesn't match.")
            // The retry pads the word with spaces and uppercases it, so reaching Saved ✓ shows the
            // check trims and ignores case.
            rule.type("Word ${asked[0] + 1}", " ${words[asked[0]].uppercase()} ")
            rule.click("Confirm")
            rule.waitForText("Saved ✓")
            rule.click("Done")
            rule.tab("Profile")
            rule.waitForText("Saved")
            rule.click("Show my recovery phrase")
            rule.waitForText(words.last())
            rule.click("I've saved them")
            // Saving is recorded as the string 1 under lilac_phrase_saved_v1, the key
            // phraseSavedEarlier also writes.
            assertEquals("1", prefs().getString("lilac_phrase_saved_v1", null))
        }
    }

    @Test
    fun typingThePhraseBringsBackThatIdentity() {
        val seed = TinkIdentityFactory.newSeedEntropy()
        rule.launchApp { scenario ->
            rule.tab("Profile")
            rule.click("Restore from your recovery phrase")
            rule.type("Your twelve words", "abandon ".repeat(12))
            rule.click("Restore")
            rule.waitForText("These words don't make a valid phrase")
            // type finds the field by its current text, so the rejected phrase serves as the label
            // for the replacement.
            rule.type("abandon ".repeat(12), RecoveryPhrase.fromEntropy(seed).joinToString(" "))
            rule.click("Restore")
            rule.waitForText("You're back ✓")
            rule.click("Carry on")
            // The restored ID must equal the one computed for the identity fromSeed derives, and
            // the vault must now hold that seed.
            assertEquals(scenario.lilacIdOf(TinkIdentityFactory.fromSeed(seed)), rule.lilacId())
            assertArrayEquals(seed, storedSeed())
        }
    }

    @Test
    fun aPassphraseOfFourWordsTypedTwiceSealsTheSeedIntoABackup() {
        rule.launchApp {
            rule.tab("Profile")
            rule.click("Create a locked backup")
            rule.type("Your phrase", "too short")
            rule.type("Type it again", "too short")
            rule.click("Create my backup")
            rule.waitForText("Use at least 4 words")
            rule.type("Type it again", "something else")
            rule.click("Create my backup")
            rule.waitForText("Those two don't match.")
            // The trailing space here still matches the second field, and the backup then opens
            // with the unspaced phrase.
            rule.type("Your phrase", "purple otters juggle quietly ")
            rule.type("Type it again", "purple otters juggle quietly")
            rule.click("Create my backup")
            rule.waitForText("Your backup is ready")
            rule.click("Copy backup")
            val link = clipboard()
            assertTrue(link.startsWith("lilac://b/"))
            assertArrayEquals(storedSeed(), AndroidBackupCrypto.open(BackupEnvelope.decode(link), "purple otters juggle quietly"))
        }
    }

    @Test
    fun aBackupAndItsPassphraseRestoreThatIdentity() {
        val seed = TinkIdentityFactory.newSeedEntropy()
        // Sealed outside the app with AndroidBackupCrypto, so a successful restore shows the app
        // reads that link format.
        val link = AndroidBackupCrypto.seal(seed, "correct horse battery staple").toLink()
        rule.launchApp { scenario ->
            rule.tab("Profile")
            rule.click("Restore from a backup file")
            rule.click("Restore my account")
            rule.waitForText("Paste your backup first.")
            rule.type("Paste your backup code", link)
            // One letter off from the sealing passphrase, which the app reports as wrong or
            // damaged instead of restoring.
            rule.type("Your phrase", "correct horse battery stable")
            rule.click("Restore my account")
            rule.waitForText("Wrong passphrase, or this backup is damaged.")
            rule.type("Your phrase", "correct horse battery staple")
            rule.click("Restore my account")
            rule.waitForText("You're back ✓")
            rule.click("Done")
            assertEquals(scenario.lilacIdOf(TinkIdentityFactory.fromSeed(seed)), rule.lilacId())
        }
    }
}
