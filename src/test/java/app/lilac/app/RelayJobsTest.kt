/*
 * Drives the app's relay-backed flows under Robolectric: invites, chats, nicknames, website
 * sign-in, moving an account between phones and mail notifications. The companion starts a local
 * relay server and a sign-in site on free ports once per class, and every test reaches them
 * through the relay and site URLs. The other side of each exchange runs in-process through Friend
 * or direct HttpRelayApi and TinkSealer calls while the app is driven through its screens, so each
 * test checks both what the screen shows and what reached or left the relay.
 */
package app.lilac.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.lilac.core.BoxCredentials
import app.lilac.core.ChannelService
import app.lilac.core.HttpRelayApi
import app.lilac.core.Invite
import app.lilac.core.MailboxStore
import app.lilac.core.MemoryStore
import app.lilac.core.MigrationBundle
import app.lilac.core.MigrationService
import app.lilac.core.NameKeys
import app.lilac.core.TinkIdentityFactory
import app.lilac.core.TinkSealer
import app.lilac.core.TransferTicket
import app.lilac.stubs.RelayServer
import app.lilac.stubs.SignInSite
import com.google.mlkit.vision.codescanner.CameraStandIn
import com.sun.net.httpserver.HttpServer
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs that go through the relay and sign-in site stand-ins, each driven through MainActivity's screens. */
@RunWith(RobolectricTestRunner::class)
class RelayJobsTest {
    /**
     * Runs queued coroutines at each wait, so relay replies reach the screen without a real main
     * looper.
     */
    @get:Rule val rule = composeRule()

    /** The other phone: the core classes with their own store and identity. */
    private class Friend(name: String) {
        // The name saved under NameKeys.MY_NAME is what the app shows for this friend once they
        // write.
        val store = MemoryStore().apply { put(NameKeys.MY_NAME, name) }
        val identity = TinkIdentityFactory.generate()
        // A full ChannelService over HTTP with its own keys and memory store, so messages between
        // it and the app go through the relay sealed to each other's keysets.
        val channel = ChannelService(HttpRelayApi(), TinkSealer(identity), store, identity)
        // Tests call this again to read the box of an invite already used, which relies on
        // makeInvite giving the same box for the same relay.
        fun invite() = runBlocking { channel.makeInvite(relay) }
    }

    /**
     * Clears the scanned code before each test, so a scan set by an earlier test never feeds this
     * one.
     */
    @Before fun noCodeInFrontOfTheCamera() { CameraStandIn.code = null }

    /** Points the Connect tab's relay field at the relay stand-in, then comes back so the invite is prepared there. */
    private fun useRelay(url: String = relay) {
        rule.tab("Connect")
        rule.type("Relay server", url)
        rule.tab("Chats")
        rule.tab("Connect")
        rule.waitForText("Share your invite")
    }

    private fun pasteInvite(link: String) {
        rule.tab("Connect")
        rule.type("…or paste their invite link", link)
        rule.click("Connect with this invite")
    }

    /**
     * Decodes the relay credentials the app saved under ChannelService.KEY_CREDS, so tests can
     * deposit into or collect from the app's own box.
     */
    private fun appCreds() = Json.decodeFromString(BoxCredentials.serializer(), prefs().getString(ChannelService.KEY_CREDS, null)!!)

    /**
     * Titles of the notifications currently posted, read from the notification manager shadow;
     * cancelled ones drop out.
     */
    private fun notificationTitles() = shadowOf(context.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    @Test
    fun theConnectTabPreparesOneInviteBoxPerRelayAndSharesIt() {
        // Marks the phrase saved so the Connect tab opens at once instead of the phrase sheet.
        phraseSavedEarlier()
        rule.launchApp {
            rule.tab("Connect")
            // Before the relay field points at the local server, the Connect tab reports the relay
            // as unreachable.
            rule.waitForText("Couldn't reach the relay.")
            // Typed with a trailing slash: the box is made, and kept, at the relay itself.
            useRelay("$relay/")
            // The URL is stored exactly as typed, trailing slash included, while the invite built
            // from it names the relay without the slash.
            assertEquals("$relay/", prefs().getString("lilac_relay_url_v1", null))
            rule.onNodeWithContentDescription("Your invite").assertExists()
            rule.click("Share your invite")
            val invite = Invite.decode(sharedText())
            assertEquals(relay, invite.relay)
            rule.tab("Chats")
            rule.tab("Connect")
            rule.click("Share your invite")
            // Returning to Connect shares the same box again rather than creating a second one at
            // that relay.
            assertEquals(invite.box, Invite.decode(sharedText()).box)
            // A friend who accepts it and writes first shows on the open Chats list, with no tab tapped.
            rule.tab("Chats")
            rule.waitForIdle()
            val friend = Friend("Ola")
            runBlocking { friend.channel.acceptInvite(invite); friend.channel.sendText("via your invite") }
            // The list grows from three seeded chats to four, so All with 4 appears once the app
            // picks up the friend's first message while Chats stays open.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("All") and hasText("4")).fetchSemanticsNodes().isNotEmpty() }
            // Scrolls the lazy list to the preview, since a new row may sit below the visible
            // part.
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("via your invite"))
            rule.onNodeWithText("Ola").assertExists()
        }
    }

    @Test
    fun aPastedScannedOrOpenedInviteOpensTheChatAndABadOneSaysSo() {
        phraseSavedEarlier()
        val pasted = Friend("A")
        val scanned = Friend("B")
        val opened = Friend("C")
        rule.launchApp {
            pasteInvite("lilac://i/not-an-invite")
            rule.waitForText("That invite didn't work.")
            pasteInvite(pasted.invite().toLink())
            rule.waitForText("Write a message")
            // The saved peer must name the pasted friend's box, proving the chat opened with that
            // invite.
            assertTrue(prefs().getString(ChannelService.KEY_PEER, null)!!.contains(pasted.invite().box))

            // The scan returns the share-text form rather than the link pasted above, so both
            // forms must be accepted.
            CameraStandIn.code = scanned.invite().toShareText()
            rule.tab("Connect")
            rule.click("Scan their QR code")
            rule.waitForText("Write a message")
            assertTrue(prefs().getString(ChannelService.KEY_PEER, null)!!.contains(scanned.invite().box))
        }
        // A VIEW intent carrying the invite link starts a fresh launch that must open the chat at
        // once; launchApp accepts Write a message as well as the Chats list.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(opened.invite().toLink()), context, MainActivity::class.java)
        rule.launchApp(link) {
            rule.waitForText("Write a message")
            assertTrue(prefs().getString(ChannelService.KEY_PEER, null)!!.contains(opened.invite().box))
        }
    }

    @Test
    fun textsAreSealedToTheFriendAndTheirsAreCollectedAckedAndShown() {
        phraseSavedEarlier()
        val friend = Friend("Ana")
        rule.launchApp {
            pasteInvite(friend.invite().toLink())
            rule.type("Write a message", "hi Ana")
            rule.icon("Send")
            rule.waitForText("hi Ana")
            // The friend collects exactly one message, the one just sent, opened with its own
            // private keyset.
            val got = runBlocking { friend.channel.collect() }.single()
            assertEquals("hi Ana", got.text)

            runBlocking { friend.channel.sendText("hello back") }
            rule.waitForText("hello back")
            rule.onNodeWithText("Ana").assertExists()
            val creds = appCreds()
            // After showing the reply the app acks it, so a direct collect on the app's box with
            // its saved token soon returns nothing.
            rule.waitUntil(10_000) { runBlocking { HttpRelayApi().collect(creds.relay, creds.box, creds.token) }.isEmpty() }

            // A friend whose box the relay doesn't have: the send fails and says so.
            pasteInvite(Invite(relay = relay, box = "gone", pk = friend.identity.publicKeysetJson).toLink())
            rule.type("Write a message", "anyone there?")
            rule.icon("Send")
            rule.waitForText("couldn't send")
        }
    }

    @Test
    fun ownNameTravelsAndANicknameWinsUntilCleared() {
        phraseSavedEarlier()
        val friend = Friend("Ana")
        rule.launchApp {
            rule.tab("Profile")
            rule.type("Your name", "Kai")
            pasteInvite(friend.invite().toLink())
            rule.type("Write a message", "hey")
            rule.icon("Send")
            rule.waitForText("hey")
            assertEquals("Kai", runBlocking { friend.channel.collect() }.single().name)
            runBlocking { friend.channel.sendText("yo") }
            rule.waitForText("Ana")

            rule.icon("Rename")
            // The rename field is found by the current name it holds.
            rule.type("Ana", "Annie")
            rule.click("Save")
            rule.waitForText("Annie")
            rule.icon("Back")
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Annie"))
            rule.onNodeWithText("Annie").performSemanticsAction(SemanticsActions.OnLongClick)
            // Saving a blank nickname clears it: the chat shows the friend's own name again and
            // the nickname key for that box is removed.
            rule.type("Annie", " ")
            rule.click("Save")
            rule.waitForText("Ana")
            assertNull(prefs().getString(NameKeys.nickname(friend.invite().box), null))
        }
    }

    @Test
    fun scanningASitesCodeSignsInAndTheSiteChecksTheSignature() {
        rule.launchApp { scenario ->
            val code = URL("$site/code").readText()
            val host = Uri.parse(code).host!!
            CameraStandIn.code = code
            rule.tab("Sign in")
            rule.click("Scan a website's sign-in code")
            rule.click("Sign in to $host")
            rule.waitForText("Signed in to $host ✓")
            val box = Uri.parse(code).getQueryParameter("box")
            // The site reports the ID that signed for this box, which is the app's ID without its
            // prefix and Base64 padding.
            assertEquals(rule.lilacId().removePrefix("lilac-id:v2:").trimEnd('='), URL("$site/who?box=$box").readText())

            // The site refuses a spent challenge.
            rule.tab("Sign in")
            rule.click("Scan a website's sign-in code")
            // Scanning the same code again reuses a challenge the site already accepted, and its
            // refusal shows as a reach failure.
            rule.click("Sign in to $host")
            rule.waitForText("Couldn't reach $host.")

            // A URL with box and c parameters but no lilac challenge is not treated as a sign-in.
            CameraStandIn.code = "https://example.org/login?box=1&c=hello"
            rule.click("Scan a website's sign-in code")
            rule.waitForText("That code isn't a website sign-in.")
            // A code whose challenge names no site could be another site's: it is refused too.
            CameraStandIn.code = "$site/login?box=$box&c=lilac-challenge:v1:AAAA"
            rule.click("Scan a website's sign-in code")
            rule.waitForIdle()
            // No Sign in to prompt appears, so the app never offers to sign for that code.
            assertFalse(rule.has("Sign in to"))
        }
    }

    @Test
    fun theNewPhoneShowsATicketAndImportsTheOldPhonesAccount() {
        phraseSavedEarlier()
        // Builds the old phone as a memory store holding an identity in the vault, one accepted
        // chat, a name and a nickname for that chat's box, all of which the transfer must carry.
        val old = MemoryStore()
        val identity = TinkIdentityFactory.generate()
        runBlocking {
            old.store(MailboxStore.VAULT_KEY, identity.encode())
            ChannelService(HttpRelayApi(), TinkSealer(identity), old, identity).acceptInvite(Friend("Ana").invite())
        }
        val friendBox = Json.decodeFromString(app.lilac.core.Peer.serializer(), old.get(ChannelService.KEY_PEER)!!).box
        old.put(NameKeys.MY_NAME, "Kai")
        old.put(NameKeys.nickname(friendBox), "Annie")
        rule.launchApp { scenario ->
            useRelay()
            rule.tab("Profile")
            rule.click("Bring my account here")
            rule.waitForText("Waiting for your old phone")
            var link: String? = null
            // The ticket link comes from the activity's transfer state, which must be Receiving
            // while the new phone waits; the cast fails otherwise.
            scenario.onActivity { link = (it.transferState.value as TransferState.Receiving).link }
            val ticket = TransferTicket.decode(link!!)
            runBlocking {
                // Plays the old phone: exports the store as a migration bundle, seals it to the
                // ticket's public keyset and deposits it in the ticket's box.
                val sealed = TinkSealer(identity).seal(MigrationService(old, old).export().encode(), ticket.pk)
                HttpRelayApi().deposit(ticket.relay, ticket.box, sealed)
            }
            // The new phone looks again two seconds later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            rule.waitForText("You're all set ✓")
            rule.click("Done")
            rule.waitForText("Annie")
            assertEquals("Kai", prefs().getString(NameKeys.MY_NAME, null))
            // The new phone now holds the old phone's nickname, name and identity, so its ID
            // matches the old one's.
            assertEquals(scenario.lilacIdOf(identity), rule.lilacId())
        }
    }

    @Test
    fun theOldPhoneSealsItsAccountToAScannedTicket() {
        phraseSavedEarlier()
        rule.launchApp { scenario ->
            rule.tab("Profile")
            rule.type("Your name", "Kai")
            // An invite link scanned where a transfer ticket is expected is refused with its own
            // message.
            CameraStandIn.code = "lilac://i/an-invite-not-a-ticket"
            rule.click("Send my account to a new phone")
            rule.waitForText("That isn't a Lilac transfer code.")
            rule.click("Done")

            val ephemeral = TinkIdentityFactory.generate()
            // Plays the new phone: a fresh box and a throwaway keyset form the ticket the app
            // scans.
            val box = runBlocking { HttpRelayApi().createBox(relay) }
            CameraStandIn.code = TransferTicket(relay = relay, box = box.box, pk = ephemeral.publicKeysetJson).toLink()
            rule.click("Send my account to a new phone")
            rule.waitForText("Sent ✓")
            // Exactly one sealed deposit arrives; opening it with the throwaway private keyset
            // gives a bundle with the app's name and identity.
            val sealed = runBlocking { HttpRelayApi().collect(box.relay, box.box, box.token) }.single()
            val bundle = MigrationBundle.decode(TinkSealer(ephemeral).open(sealed.data))
            assertEquals("Kai", bundle.myName)
            assertEquals(rule.lilacId(), scenario.lilacIdOf(bundle.identity()))
        }
    }

    @Test
    fun theMailCheckIsScheduledAndNotifiesOncePerNewMessage() {
        // Posting notifications needs this runtime permission on recent Android versions, granted
        // through the application shadow.
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        phraseSavedEarlier()
        rule.launchApp {
            useRelay()
            // Setting the relay leaves exactly one enqueued unique work named lilac-mail-check.
            val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("lilac-mail-check").get().single()
            assertEquals(WorkInfo.State.ENQUEUED, work.state)
            runBlocking { MailCheckWorker.checkOnce(context) }
            assertEquals(emptyList<String>(), notificationTitles())

            val creds = appCreds()
            // Arbitrary bytes in the box count as new mail; the check does not need them to
            // decode.
            runBlocking { HttpRelayApi().deposit(creds.relay, creds.box, byteArrayOf(1, 2, 3)) }
            runBlocking { MailCheckWorker.checkOnce(context) }
            assertEquals(listOf("New mail in Lilac"), notificationTitles())
            // After clearing the notification, checking again posts nothing, so a deposit notifies
            // only once.
            context.getSystemService(NotificationManager::class.java).cancelAll()
            runBlocking { MailCheckWorker.checkOnce(context) }
            assertEquals(emptyList<String>(), notificationTitles())
        }
    }

    @Test
    fun theInstantSwitchRunsTheMailWatchAndItResumesAtStart() {
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        phraseSavedEarlier()
        val app = shadowOf(context as android.app.Application)
        rule.launchApp {
            useRelay()
            val creds = appCreds()
            runBlocking { HttpRelayApi().deposit(creds.relay, creds.box, byteArrayOf(4, 5, 6)) }
            rule.tab("Profile")
            // The only toggle on Profile is the instant switch; turning it on starts
            // MailWatchService.
            rule.toggle()
            assertEquals(MailWatchService::class.java.name, app.nextStartedService.component!!.className)

            // The started intent is only recorded, so Robolectric builds a separate service
            // instance whose foreground notification and watch are checked.
            val service = Robolectric.buildService(MailWatchService::class.java).create().startCommand(0, 1)
            val notice = shadowOf(service.get()).lastForegroundNotification
            assertEquals("Instant delivery is on", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
            // The watch finds the deposit made above and posts the mail notice within ten seconds.
            rule.waitUntil(10_000) { "New mail in Lilac" in notificationTitles() }
            service.destroy()
        }
        rule.launchApp {
            // With the switch left on, the next launch starts the service again; switching off
            // then stops it.
            assertEquals(MailWatchService::class.java.name, app.nextStartedService.component!!.className)
            rule.tab("Profile")
            rule.toggle()
            assertEquals(MailWatchService::class.java.name, app.nextStoppedService.component!!.className)
        }
    }

    companion object {
        private lateinit var relayServer: HttpServer
        private lateinit var siteServer: HttpServer
        /**
         * Set once in startStandIns and shared by every test and by Friend.
         */
        lateinit var relay: String
        lateinit var site: String

        /**
         * Base URL with no trailing slash, from the address the server actually bound.
         */
        private fun HttpServer.url() = "http://${address.hostString}:${address.port}"

        @BeforeClass @JvmStatic
        fun startStandIns() {
            // Port 0 lets the system pick a free port, which url() then reads back.
            relayServer = RelayServer.start(0)
            siteServer = SignInSite.start(0)
            relay = relayServer.url()
            site = siteServer.url()
        }

        @AfterClass @JvmStatic
        fun stopStandIns() {
            // Stops both servers with no delay after the last test.
            relayServer.stop(0)
            siteServer.stop(0)
        }
    }
}
