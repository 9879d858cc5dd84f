/*
 * Holds the app's UI state as Compose state fields and runs the user flows that change it:
 * invites, website sign-in by QR, QR-to-QR account transfer, recovery phrase, passphrase backup,
 * mail-check scheduling and peer nicknames. onCreate builds the prefs and mailbox store, schedules
 * the background mail checks and hands the store and this activity to LilacApp. Most flows follow
 * one pattern: set a state to a busy value, launch a coroutine on lifecycleScope, then set a
 * success or Failed state. channel and signerIdentity are shared by the invite, sign-in and
 * transfer paths. reinitAfterImport rebuilds them from the vault, and channel-based calls need it
 * to be set.
 */
package app.lilac.app

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Base64
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import app.lilac.core.AndroidBackupCrypto
import app.lilac.core.BackupPassphrase
import app.lilac.core.BlockStoreVault
import app.lilac.core.ChannelService
import app.lilac.core.HttpRelayApi
import app.lilac.core.Identity
import app.lilac.core.Invite
import app.lilac.core.MailboxStore
import app.lilac.core.MigrationService
import app.lilac.core.NameKeys
import app.lilac.core.RecoveryPhrase
import app.lilac.core.TinkIdentityFactory
import app.lilac.core.TinkSealer
import app.lilac.core.TinkSigner
import app.lilac.core.TransferTicket

import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import app.lilac.app.restoreFromBackup as restoreFromBackupFlow
import app.lilac.app.submitRestore as submitRestoreFlow

/**
 * One activity serves as both UI state holder and controller; composables read these fields and
 * call its internal methods.
 */
class MainActivity : ComponentActivity() {

    /**
     * The UI starts on Screen.Opening; other code switches it.
     */
    internal val screen = mutableStateOf<Screen>(Screen.Opening)
    internal val tab = mutableStateOf(Tab.Chats)
    internal val openConvId = mutableStateOf<String?>(null)
    /**
     * officialMsgs maps each official account id to its own observable list, seeded from its
     * initial messages, so appending to a list recomposes only readers of that account; if two
     * accounts share an id, associate keeps the last.
     */
    internal val officials = demoOfficialAccounts()
    internal val officialMsgs: Map<String, SnapshotStateList<OfficialMessage>> =
        officials.associate { it.id to it.initialMessages.toMutableStateList() }

    /**
     * Assigned first thing in onCreate; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var prefs: PrefsStore

    internal val restoredState = mutableStateOf(false)

    /**
     * Null until set up; prepareInvite and connectWith dereference it with !! inside their try
     * blocks, so a missing channel ends in their error message instead of a crash.
     */
    internal var channel: ChannelService? = null
    // Kept only to sign website sign-in challenges and to seal transfers.
    internal var signerIdentity: Identity? = null

    /**
     * Carries the parsed sign-in QR from prepareWebSignIn, through the Confirm state, to
     * confirmWebSignIn; cleared on cancel and after every completed attempt.
     */
    private var pendingSignIn: SignInQr? = null
    internal val elapsedState = mutableStateOf(0L)

    internal val myName = mutableStateOf("")
    internal val peerName = mutableStateOf<String?>(null)
    // The user's local nickname for the current peer; takes precedence over
    // [peerName] (the self-declared name) wherever the peer is displayed.
    internal val peerNick = mutableStateOf<String?>(null)
    // Local nickname editor: null = closed, otherwise the prompt's pre-filled text.
    internal val renameTarget = mutableStateOf<String?>(null)

    internal val chatLines = mutableStateListOf<ChatLine>()
    internal val chatStatus = mutableStateOf("")

    internal val inviteState = mutableStateOf<Invite?>(null)
    internal val inviteError = mutableStateOf<String?>(null)
    internal val myLilacId = mutableStateOf<String?>(null)

    // Website sign-in (QR scanner → challenge → signed deposit).
    internal val webSignIn = mutableStateOf<WebSignInState>(WebSignInState.Idle)
    // QR→QR account transfer (new-phone receive + this-phone send).
    internal val transferState = mutableStateOf<TransferState>(TransferState.Idle)
    // Recovery-phrase reveal / restore.
    internal val recoveryState = mutableStateOf<RecoveryState>(RecoveryState.Idle)
    internal val hasPhrase = mutableStateOf(false)
    /**
     * The running transfer-receive coroutine; startReceiveTransfer cancels any previous one first,
     * so this method starts at most one at a time.
     */
    private var receiveJob: Job? = null

    // First-launch onboarding; [phraseSaved] is persisted in local prefs.
    internal val onboardState = mutableStateOf<OnboardingState>(OnboardingState.Idle)
    internal val phraseSaved = mutableStateOf(false)
    internal val recoveryWords = mutableStateOf<List<String>>(emptyList())

    // Passphrase-protected backup create / restore.
    internal val backupState = mutableStateOf<BackupState>(BackupState.Idle)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken before any setup so LilacApp can measure time since the activity started opening.
        val openStart = SystemClock.elapsedRealtime()
        prefs = PrefsStore(this)
        // The store is built once here and handed to the UI; other methods build fresh stores over
        // a new BlockStoreVault when they need the vault.
        val store = MailboxStore(BlockStoreVault(this), TinkIdentityFactory)

        // Register the background mail checker and its notification channel.
        MailCheckWorker.ensureChannel(this)
        // Uses a KEEP policy, so calling this on every launch does not restart the 15-minute
        // schedule.
        scheduleMailCheck()

        MailWatchService.resumeIfEnabled(this)

        // Opening the app removes the mail-check notification the worker may have posted.
        NotificationManagerCompat.from(this).cancel(MailCheckWorker.NOTIF_ID)

        setContent { LilacApp(store, this, openStart) }
    }

    /**
     * Intents delivered to this running activity go through the same link handling.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleInviteLink(intent)
    }

    // Handles a debug-only transfer ticket extra, or a lilac:// invite link.
    internal fun handleInviteLink(intent: Intent?) {
        // Intents are handled in order: debug ticket extra first, then the data URL; anything else
        // is ignored.
        if (intent == null) return

        val devTicket = intent.getStringExtra("devTransferTicket")
        // The devTransferTicket extra is honoured only when the app is built debuggable; otherwise
        // it is ignored and the data URL is checked as usual.
        if (devTicket != null && (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            lifecycleScopeLaunch { sendTransfer(devTicket) }
            return
        }

        val url = intent.data?.toString() ?: return
        if (!url.startsWith("lilac://")) return
        if (url.startsWith("lilac://t/")) return
        // Every remaining lilac:// link is treated as an invite.
        lifecycleScopeLaunch { connectWith(url) }
    }

    // Invite: publish my mailbox + reply key; get the link to give out.
    internal suspend fun prepareInvite(relayUrl: String) {
        // Both are cleared first so a stale invite or old error is not shown while the relay call
        // runs.
        inviteError.value = null
        inviteState.value = null
        try {
            val invite = channel!!.makeInvite(relayUrl)
            inviteState.value = invite
            Log.d(TAG, "invite-link ${invite.toLink()}")
        } catch (e: Exception) {
            inviteError.value = "Couldn't reach the relay. Check the dev relay address below."
            Log.w(TAG, "makeInvite failed", e)
        }
    }

    // Connect: open a received invite, both sides can now send.
    internal suspend fun connectWith(rawInvite: String) {
        try {
            // Decoding and accepting share one try: a malformed link or a relay failure both end
            // in the same message. On success the UI jumps to the Chats tab and opens the
            // conversation with the fixed id "peer", the same id reinitAfterImport uses.
            channel!!.acceptInvite(Invite.decode(rawInvite))
            tab.value = Tab.Chats
            openConvId.value = "peer"
        } catch (e: Exception) {
            inviteError.value = "That invite didn't work. Ask your friend for a fresh one."
            Log.w(TAG, "acceptInvite failed", e)
        }
    }

    // Share: hand the invite link to another app.
    internal fun shareInvite(invite: Invite) {
        // The share text comes from invite.toShareText(), not the bare link, and the chooser lets
        // the user pick the target app.
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, invite.toShareText())
        }
        startActivity(Intent.createChooser(send, "Share your invite"))
    }

    /**
     * Sign a website sign-in challenge with this account's signing key. Returns the
     * `lilac-auth:v1:<pubkey>.<sig>` response, or null if the challenge is
     * malformed or this account can't sign.
     */
    internal fun signChallenge(raw: String): String? {
        // Returns null without touching the challenge when there is no identity or it cannot sign.
        val ident = signerIdentity ?: return null
        if (!ident.canSign) return null
        return try {
            val trimmed = raw.trim()
            // challengeMessage turns the text into the exact bytes to sign; null there means the
            // challenge format is not accepted.
            val signedBytes = challengeMessage(trimmed) ?: return null
            val sig = TinkSigner(ident).sign(signedBytes)
            // A missing public keyset makes !! throw inside the try, which yields null like any
            // other failure.
            val pub = TinkSigner.rawPublicKey(ident.signPublicKeysetJson!!)
            // Unpadded, unwrapped, URL-safe Base64, so the output fits on one line; for example a
            // 32-byte value becomes 43 characters with no trailing '='.
            val encode = { b: ByteArray -> Base64.encodeToString(b, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE) }
            "lilac-auth:v1:${encode(pub)}.${encode(sig)}"
        } catch (e: Exception) {
            Log.w(TAG, "signChallenge failed", e)
            null
        }
    }

    /** Decode a challenge into the bytes this device signs, or null if malformed. */
    private fun challengeMessage(trimmed: String): ByteArray? = when {
        // v2: `lilac-challenge:v2:<origin>:<b64url nonce>`, bound to the origin.
        trimmed.startsWith("lilac-challenge:v2:") -> {
            val body = trimmed.removePrefix("lilac-challenge:v2:")
            // The nonce is whatever follows the LAST colon; base64url has none.
            val split = body.lastIndexOf(':')
            // lastIndexOf is -1 when there is no colon and 0 when the origin part is empty; both
            // are rejected. For "a.example:8443:<nonce>" the split is the colon before <nonce>, so
            // the origin keeps its port: "a.example:8443".
            if (split <= 0) {
                null
            } else {
                val origin = body.substring(0, split).lowercase()
                // Invalid Base64 throws here; signChallenge's catch turns that into null.
                val nonce = Base64.decode(
                    body.substring(split + 1),
                    Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE,
                )
                if (origin.isEmpty() || nonce.isEmpty()) {
                    null
                } else {
                    // `lilac-aud:v1:<lowercased origin>\n` followed by the nonce.
                    ("lilac-aud:v1:$origin\n").toByteArray(Charsets.UTF_8) + nonce
                }
            }
        }
        // v1: bare `lilac-challenge:v1:<b64url nonce>`, nonce signed as-is.
        trimmed.startsWith("lilac-challenge:v1:") -> {
            val nonce = Base64.decode(
                trimmed.removePrefix("lilac-challenge:v1:"),
                Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE,
            )
            // An empty nonce is rejected; any non-empty nonce is signed without a prefix.
            if (nonce.isEmpty()) null else nonce
        }
        else -> null
    }

    // Share this account's Lilac ID with another app.
    internal fun shareLilacId(lilacId: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, lilacId)
        }
        startActivity(Intent.createChooser(send, "Share your Lilac ID"))
    }

    // Connect: scan a friend's invite QR with the Play services code scanner.
    internal fun scanInvite() {
        // A successful scan with no raw value does nothing and shows no error.
        GmsBarcodeScanning.getClient(this)
            .startScan()
            .addOnSuccessListener { code ->
                code.rawValue?.let { v -> lifecycleScopeLaunch { connectWith(v) } }
            }
            .addOnFailureListener { e ->
                inviteError.value = "Scanner unavailable here — paste the link instead."
                Log.w(TAG, "scan failed", e)
            }
    }

    // ---- Website sign-in: scan → confirm → phone signs ----

    internal fun scanWebsiteSignIn() {
        GmsBarcodeScanning.getClient(this)
            .startScan()
            .addOnSuccessListener { code ->
                code.rawValue?.let { prepareWebSignIn(it) }
                    ?: run { webSignIn.value = WebSignInState.Failed("That code was empty — try again.") }
            }
            .addOnFailureListener { e ->
                webSignIn.value = WebSignInState.Failed("Scanner unavailable here — paste the code instead.")
                Log.w(TAG, "web sign-in scan failed", e)
            }
    }

    private fun prepareWebSignIn(scanned: String) {
        val parsed = parseSignInQr(scanned)
        if (parsed == null) {
            webSignIn.value = WebSignInState.Failed("That code isn't a website sign-in.")
            return
        }
        pendingSignIn = parsed
        // The confirm prompt shows the QR's host, the value parseSignInQr stored as site.
        webSignIn.value = WebSignInState.Confirm(parsed.site)
    }

    internal fun confirmWebSignIn() {
        // Without a pending QR (never scanned, or already cancelled or finished) this does
        // nothing.
        val parsed = pendingSignIn ?: return
        webSignIn.value = WebSignInState.Working
        lifecycleScopeLaunch { completeWebSignIn(parsed) }
    }

    internal fun cancelWebSignIn() {
        pendingSignIn = null
        webSignIn.value = WebSignInState.Idle
    }

    private suspend fun completeWebSignIn(parsed: SignInQr) {
        // Signing runs before any network call; a null signature ends the attempt with no request.
        val sig = signChallenge(parsed.challenge)
        if (sig == null) {
            webSignIn.value = WebSignInState.Failed("This identity can't sign in elsewhere yet.")
            pendingSignIn = null
            return
        }
        // The blocking HTTP call runs on the IO dispatcher so the main thread is not blocked.
        val ok = withContext(Dispatchers.IO) { postDeposit(parsed.depositUrl, parsed.box, sig) }
        webSignIn.value = if (ok) {
            WebSignInState.Done(parsed.site)
        } else {
            WebSignInState.Failed("Couldn't reach ${parsed.site}. Check your connection and try again.")
        }
        // Cleared after success or failure, so a new sign-in needs a new scan.
        pendingSignIn = null
    }

    // Parses `http(s)://<site>/<path>?box=<box>&c=<challenge>`; only a v2 challenge,
    // bound to the same host or authority as the URL, is taken: a v1 one names no site.
    private fun parseSignInQr(raw: String): SignInQr? {
        return try {
            // Accepts only http or https URLs that have box and c query parameters, a host and an
            // authority.
            val uri = Uri.parse(raw.trim())
            val box = uri.getQueryParameter("box")
            val challenge = uri.getQueryParameter("c")
            val host = uri.host?.lowercase()
            val authority = uri.authority?.lowercase()
            if ((uri.scheme == "http" || uri.scheme == "https") &&
                box != null && challenge != null && host != null && authority != null
            ) {
                // v1 challenges are refused because they name no site to check against the URL.
                if (!challenge.startsWith("lilac-challenge:v2:")) return null
                val body = challenge.removePrefix("lilac-challenge:v2:")
                val split = body.lastIndexOf(':')
                if (split <= 0) return null
                val origin = body.substring(0, split).lowercase()
                if (origin != authority && origin != host) return null
                // The deposit URL is the scanned URL with its query removed; box and response
                // travel in the JSON body instead.
                val depositUrl = uri.buildUpon().clearQuery().build().toString()
                SignInQr(depositUrl, box, challenge, host)
            } else {
                null
            }
        } catch (e: Exception) {
            // Any parsing exception counts as "not a sign-in code".
            null
        }
    }

    // POSTs the signed response to the site's deposit endpoint; true on a 2xx reply.
    private fun postDeposit(url: String, box: String, response: String): Boolean {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Connect and read each time out after 5 seconds, and a timeout counts as failure
            // through the catch.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject().put("box", box).put("response", response).toString()
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request and waits for the status; only 200–299 counts
            // as delivered.
            val code = connection.responseCode
            connection.disconnect()
            code in 200..299
        } catch (e: Exception) {
            Log.w(TAG, "deposit failed", e)
            false
        }
    }

    /**
     * Unlike the signChallenge encoder this keeps '=' padding: a 32-byte key becomes 44 characters
     * ending in one '='.
     */
    private fun base64Url(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP or Base64.URL_SAFE)

    // v2 IDs carry the raw signing public key; older identities fall back to the keyset JSON.
    internal fun computeLilacId(identity: Identity): String {
        // The presence of a signing keyset selects the format; without one, the v1 ID encodes the
        // UTF-8 bytes of the whole public keyset JSON.
        val signKeys = identity.signPublicKeysetJson
        return if (signKeys != null) {
            "lilac-id:v2:" + base64Url(TinkSigner.rawPublicKey(signKeys))
        } else {
            "lilac-id:v1:" + base64Url(identity.publicKeysetJson.toByteArray(Charsets.UTF_8))
        }
    }

    // ---- QR→QR account transfer ----

    private fun peerNameKey(box: String) = NameKeys.receivedName(box)

    // RECEIVE: wait on the relay for the sealed account, then import it.
    internal fun startReceiveTransfer(relayUrl: String) {
        // Cancelling first keeps only the newest receive running; the state shows a preparing
        // message before the coroutine starts.
        receiveJob?.cancel()
        transferState.value = TransferState.Receiving(null, "Getting ready…")
        receiveJob = lifecycleScope.launch {
            receiveTransfer(relayUrl)
        }
    }

    // Scan the other phone's transfer ticket.
    internal fun scanTransferTicket() {
        GmsBarcodeScanning.getClient(this).startScan()
            .addOnSuccessListener { code ->
                val raw = code.rawValue
                // looksLikeTicket screens the scan before decoding; anything else gives a message
                // telling the user to start on the new phone.
                if (raw != null && TransferTicket.looksLikeTicket(raw)) {
                    lifecycleScopeLaunch { sendTransfer(raw) }
                } else {
                    transferState.value = TransferState.Failed("That isn't a Lilac transfer code. Start the move on the new phone first.")
                }
            }
            .addOnFailureListener { e ->
                transferState.value = TransferState.Failed("Scanner unavailable here.")
                Log.w(TAG, "transfer scan failed", e)
            }
    }

    // SEND: pack the account, seal it to the ticket's public key, and deliver it.
    internal suspend fun sendTransfer(rawTicket: String) {
        transferState.value = TransferState.Sending("Packing up your account…")
        try {
            // The ticket is decoded before the account is exported, so a bad ticket fails without
            // reading the vault.
            val ticket = TransferTicket.decode(rawTicket)
            val bundle = MigrationService(BlockStoreVault(this), prefs).export()
            // Without a signer identity this throws, and the catch reports "nothing to move yet"
            // as the failure.
            val ident = signerIdentity ?: error("nothing to move yet")
            // The encoded bundle is sealed to the public key from the scanned ticket, and the
            // sealed bytes are deposited on the IO dispatcher.
            val sealed = TinkSealer(ident).seal(bundle.encode(), ticket.pk)
            withContext(Dispatchers.IO) {
                depositTransfer(ticket, sealed)
            }
            // SendDone is set only after depositTransfer returns without throwing; any exception
            // becomes Failed with at most 80 characters of its message.
            transferState.value = TransferState.SendDone
        } catch (e: Exception) {
            Log.w(TAG, "send transfer failed", e)
            transferState.value = TransferState.Failed("Couldn't move your account: ${e.message?.take(80)}")
        }
    }

    // Re-init the channel/identity from the vault after an import.
    internal suspend fun reinitAfterImport() {
        // Rebuilds everything that depends on the identity from the vault: signer, Lilac ID,
        // channel, own name and recovery words, in that order, so the later steps use the imported
        // identity.
        val store = MailboxStore(BlockStoreVault(this), TinkIdentityFactory)
        val mailbox = store.loadOrCreate()
        signerIdentity = mailbox.identity
        myLilacId.value = computeLilacId(mailbox.identity)
        channel = ChannelService(HttpRelayApi(), TinkSealer(mailbox.identity), prefs, mailbox.identity)
        myName.value = prefs.get(ChannelService.KEY_MY_NAME) ?: ""
        // An identity without a stored seed leaves the recovery words empty.
        recoveryWords.value = store.revealSeed()?.let { RecoveryPhrase.fromEntropy(it) } ?: emptyList()
        restoredState.value = true
        // Chat lines are cleared, and names reloaded for the new channel's peer; if it has a peer,
        // the Chats tab opens on the "peer" conversation.
        chatLines.clear()
        loadPeerNames()
        if (channel?.peer != null) { tab.value = Tab.Chats; openConvId.value = "peer" }
    }

    /**
     * Cancels any running receive and returns the transfer UI to Idle.
     */
    internal fun dismissTransfer() { receiveJob?.cancel(); receiveJob = null; transferState.value = TransferState.Idle }

    // ---- First-launch onboarding ----

    internal fun markPhraseSaved() { prefs.put("lilac_phrase_saved_v1", "1"); phraseSaved.value = true }
    /**
     * The state is reset to Idle first; the jump to the Connect tab happens only when onboarding
     * was Active with thenConnect and the phrase was marked saved.
     */
    internal fun finishOnboarding() {
        val ob = onboardState.value; onboardState.value = OnboardingState.Idle
        if (ob is OnboardingState.Active && ob.thenConnect && phraseSaved.value) {
            tab.value = Tab.Connect; openConvId.value = null
        }
    }

    // ---- Recovery phrase ----

    internal fun revealRecoveryPhrase() {
        lifecycleScope.launch {
            // With no seed the state still becomes Showing, with an empty word list.
            val seed = MailboxStore(BlockStoreVault(this@MainActivity), TinkIdentityFactory).revealSeed()
            val words = seed?.let { RecoveryPhrase.fromEntropy(it) } ?: emptyList()
            recoveryState.value = RecoveryState.Showing(words)
        }
    }

    internal fun submitRestore(words: String) {
        // The busy flag is set before the coroutine starts; submitRestoreFlow then decides the
        // outcome.
        recoveryState.value = RecoveryState.Entering(null, true)
        lifecycleScope.launch {
            submitRestoreFlow(words)
        }
    }

    // ---- Passphrase backup ----

    internal fun startCreateBackup() {
        backupState.value = BackupState.Creating()
    }

    internal fun createBackup(passphrase: String) {
        // The passphrase is checked before any work; a problem message keeps the Creating state
        // and shows the text.
        val problem = BackupPassphrase.problem(passphrase)
        if (problem != null) {
            backupState.value = BackupState.Creating(problem)
            return
        }
        backupState.value = BackupState.Creating(null, true)
        lifecycleScope.launch {
            try {
                // An account with no seed throws here, and the catch shows it as the backup error.
                val seed = MailboxStore(BlockStoreVault(this@MainActivity), TinkIdentityFactory).revealSeed()
                    ?: error("this account has no recovery seed to back up")
                // Sealing runs on the Default dispatcher because it is CPU work; the phrase is
                // marked saved only after sealing succeeds.
                val link = withContext(Dispatchers.Default) { AndroidBackupCrypto.seal(seed, passphrase).toLink() }
                markPhraseSaved()
                backupState.value = BackupState.Showing(link)
            } catch (e: Exception) {
                Log.w(TAG, "create backup failed", e)
                backupState.value = BackupState.Creating("Couldn't make a backup: ${e.message?.take(80)}")
            }
        }
    }

    internal fun startRestoreBackup() {
        backupState.value = BackupState.Restoring()
    }

    internal fun restoreFromBackup(blob: String, passphrase: String) {
        // A blank blob is refused before the busy state is set; the passphrase is not checked
        // here.
        if (blob.isBlank()) {
            backupState.value = BackupState.Restoring("Paste your backup first.")
            return
        }
        backupState.value = BackupState.Restoring(null, true)
        lifecycleScope.launch {
            restoreFromBackupFlow(blob, passphrase)
        }
    }

    // Runs a suspend block on this activity's lifecycle scope.
    private fun lifecycleScopeLaunch(block: suspend () -> Unit) {
        // Launched coroutines are cancelled when the activity's lifecycle is destroyed.
        lifecycleScope.launch { block() }
    }

    // ---- Mail: background checking ----

    private fun scheduleMailCheck() {
        // Runs every 15 minutes and only while a network connection is available.
        val request = PeriodicWorkRequestBuilder<MailCheckWorker>(
            15, TimeUnit.MINUTES,
        ).setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build(),
        ).build()

        // KEEP keeps an already-queued periodic check under the same unique name instead of
        // replacing it.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            MailCheckWorker.UNIQUE_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    // One-off mail check outside the periodic schedule; replaces a pending one.
    private fun forceMailCheckNow() {
        // REPLACE cancels a pending one-off check under this name and queues a fresh one.
        WorkManager.getInstance(this).enqueueUniqueWork(
            "lilac-mail-check-once",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<MailCheckWorker>().build(),
        )
    }

    // ---- Peer names ----

    private fun peerNickKey(box: String) = NameKeys.nickname(box)

    // A local nickname beats the self-declared name, else "New friend".
    internal fun effectivePeerName(): String =
        peerNick.value?.ifBlank { null }
            ?: peerName.value?.ifBlank { null }
            ?: "New friend"

    /**
     * Does nothing without a peer; otherwise both names are read from prefs keyed by the peer's
     * box, and a missing key gives null.
     */
    internal fun loadPeerNames() {
        val box = channel?.peer?.box ?: return
        peerName.value = prefs.get(peerNameKey(box))
        peerNick.value = prefs.get(peerNickKey(box))
    }

    // Saves the local nickname for the current peer; blank removes it.
    internal fun saveNickname(nick: String) {
        // Without a peer nothing is saved. Input is trimmed, so "  Ana " is stored as "Ana" and "
        // " removes the stored nickname.
        val box = channel?.peer?.box ?: return
        val trimmed = nick.trim()
        if (trimmed.isBlank()) {
            peerNick.value = null
            prefs.remove(peerNickKey(box))
        } else {
            peerNick.value = trimmed
            prefs.put(peerNickKey(box), trimmed)
        }
    }

    /**
     * Parsed sign-in QR: the query-free deposit URL, box, full challenge text and the host shown
     * as site.
     */
    private data class SignInQr(
        val depositUrl: String,
        val box: String,
        val challenge: String,
        val site: String,
    )

    companion object {
        /**
         * Log tag shared by every Log call in this activity.
         */
        private const val TAG = "Lilac"
    }
}
