package app.lilac.app

import android.Manifest
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.lilac.android.BuildConfig
import app.lilac.core.ChannelService
import app.lilac.core.HttpRelayApi
import app.lilac.core.MailboxStore
import app.lilac.core.NameKeys
import app.lilac.core.Peer
import app.lilac.core.RecoveryPhrase
import app.lilac.core.TinkSealer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * The body of the app: a note while the mailbox is opening or has failed to
 * open, otherwise the conversation list and the sheets that open over it.
 */
@Composable
internal fun AppContent(
    store: MailboxStore,
    activity: MainActivity,
    openStart: Long,
) {
    // A scope that lives exactly as long as this composition.
    val scope = rememberCoroutineScope()

    // Read from prefs only on the first composition. With no saved value the default relay is
    // used, and later edits change only this state.
    val relay = remember {
        mutableStateOf(activity.prefs.get("lilac_relay_url_v1") ?: DEFAULT_RELAY)
    }
    // Also read once. Toggling updates this state and does not read the service again.
    val watchEnabled = remember { mutableStateOf(MailWatchService.isEnabled(activity)) }

    // A runtime permission, asked for once when the mailbox opens. The answer
    // needs no handling here.
    val postPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* granted or not: nothing to do from here */ }
    LaunchedEffect(Unit) {
        launchPermissionRequest(postPermissionLauncher)
    }

    // Runs once, with the store and the time the activity started.
    LaunchedEffect(Unit) {
        openMailboxEffect(store, activity, openStart)
    }

    // Runs once, collecting the box for as long as the app shows.
    LaunchedEffect(Unit) {
        collectEffect(activity)
    }

    // Until the mailbox is open, show a note rather than an empty chat.
    when (val screen = activity.screen.value) {
        is Screen.Opening -> {
            CenteredNote { openingContent() }
        }

        is Screen.Failed -> {
            CenteredNote {
                failedContent(screen)
            }
        }

        is Screen.Ready -> {
            // Read with or without a peer: the collect loop takes its first sender as the peer when it
            // adds that sender's first line, so this read brings the new row onto an open list.
            val lastLine = activity.chatLines.lastOrNull()
            // A null channel or peer leaves the list with only the official accounts.
            val peer = activity.channel?.peer

            // The conversation list: the official accounts first, then the
            // peer, if there is one.
            val officialRows = activity.officials.map(OfficialAccount::toRow)
                val rows = buildList {
                    addAll(officialRows)
                    peer?.let {
                        // The peer row always has the fixed id "peer". With no chat lines, its
                        // preview falls back to a greeting.
                        add(
                            ConversationRow(
                                id = "peer",
                                title = activity.effectivePeerName(),
                                snippet = lastLine?.text ?: "Say hello 👋",
                                time = "",
                                unread = 0,
                                avatarSeed = it.box,
                            ),
                        )
                    }
                }

            // Runs again whenever the tab changes.
            LaunchedEffect(activity.tab.value) {
                // The key is only the tab, so a relay change alone does not restart this. It keeps
                // the relay value it was launched with.
                prepareInviteEffect(activity, relay.value)
            }

            // The insets are passed on so the body is padded clear of the bottom bar.
            Scaffold(
                containerColor = LilacTokens.canvas,
                bottomBar = { bottomBarContent(activity) },
            ) { insets ->
                bodyContent(
                    contentPadding = insets,
                    activity = activity,
                    peer = peer,
                    scope = scope,
                    rows = rows,
                    permissionLauncher = postPermissionLauncher,
                    relay = relay,
                    watchEnabled = watchEnabled,
                )
            }

            // The rename dialog, shown while a rename is pending.
            val rename = activity.renameTarget.value
            if (rename != null) {
                // A nickname wins over the peer's own name. With neither, the field starts empty.
                val current = activity.peerNick.value ?: activity.peerName.value ?: ""
                RenameDialog(
                    current = current,
                    onDismiss = { activity.renameTarget.value = null },
                    onSave = { newName ->
                        activity.saveNickname(newName)
                        activity.renameTarget.value = null
                    },
                )
            }

            // The sheets that open over the chat.
            TransferSheet(
                activity.transferState.value,
                { activity.dismissTransfer() },
            )

            // Closing this sheet resets the recovery state to Idle.
            RecoverySheet(
                activity.recoveryState.value,
                { activity.submitRestore(it) },
                { activity.recoveryState.value = RecoveryState.Idle },
            )

            OnboardingSheet(
                activity.onboardState.value,
                { activity.markPhraseSaved() },
                { activity.finishOnboarding() },
            )

            // Closing this sheet resets the backup state to Idle.
            BackupSheet(
                activity.backupState.value,
                { activity.createBackup(it) },
                { blob, pass -> activity.restoreFromBackup(blob, pass) },
                { activity.backupState.value = BackupState.Idle },
            )
        }
    }
}

/** The relay used until the user saves another on the Connect tab. */
private val DEFAULT_RELAY: String = BuildConfig.LILAC_RELAY_URL

/** How often the running app collects its box. */
private const val COLLECT_EVERY_MS = 2_000L

/** Asks for the notification permission, which exists from API 33 on. */
private fun launchPermissionRequest(launcher: ManagedActivityResultLauncher<String, Boolean>) {
    if (Build.VERSION.SDK_INT >= 33) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
}

/** Opens the mailbox and its channel, then shows the app; a failure shows the failed note. */
private suspend fun openMailboxEffect(store: MailboxStore, activity: MainActivity, openStart: Long) = with(activity) {
    try {
        val mailbox = store.loadOrCreate()
        signerIdentity = mailbox.identity
        myLilacId.value = computeLilacId(mailbox.identity)
        channel = ChannelService(HttpRelayApi(), TinkSealer(mailbox.identity), prefs, mailbox.identity)
        myName.value = prefs.get(ChannelService.KEY_MY_NAME) ?: ""
        phraseSaved.value = prefs.get("lilac_phrase_saved_v1") == "1"
        loadPeerNames()
        restoredState.value = mailbox.restored
        recoveryWords.value = store.revealSeed()?.let { RecoveryPhrase.fromEntropy(it) } ?: emptyList()
        hasPhrase.value = recoveryWords.value.isNotEmpty()
        elapsedState.value = SystemClock.elapsedRealtime() - openStart
        screen.value = Screen.Ready
        // A mailbox made just now opens on its recovery phrase.
        if (!mailbox.restored) onboardState.value = OnboardingState.Active(recoveryWords.value, false)
        handleInviteLink(intent)
    } catch (e: Exception) {
        Log.w("Lilac", "open failed", e)
        screen.value = Screen.Failed(e.message ?: "")
    }
}

/** While the app runs, collects the box: each text becomes the friend's line, with the name they shared. */
private suspend fun collectEffect(activity: MainActivity) = withContext(Dispatchers.IO) {
    while (isActive) {
        try {
            for (received in activity.channel?.collect().orEmpty()) {
                if (received.name.isNotBlank()) activity.prefs.put(NameKeys.receivedName(received.peer.box), received.name)
                activity.loadPeerNames()
                activity.chatLines.add(ChatLine(received.text, false))
            }
        } catch (e: Exception) {
            Log.w("Lilac", "collect failed", e)
        }
        delay(COLLECT_EVERY_MS)
    }
}

/** On the Connect tab, prepares the invite on [relay]. */
private suspend fun prepareInviteEffect(activity: MainActivity, relay: String) {
    if (activity.tab.value == Tab.Connect) activity.prepareInvite(relay)
}

@Composable
private fun CenteredNote(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

@Composable
private fun openingContent() {
    LilacWordmark()
    Spacer(Modifier.height(12.dp))
    Text("Opening your mailbox…", color = LilacTokens.muted, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun failedContent(screen: Screen.Failed) {
    Text("Couldn't open your mailbox", color = LilacTokens.ink, fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(6.dp))
    Text(screen.detail, color = LilacTokens.muted, textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun bottomBarContent(activity: MainActivity) = BottomNavContent(activity).Content()

@Composable
private fun bodyContent(
    contentPadding: PaddingValues,
    activity: MainActivity,
    peer: Peer?,
    scope: CoroutineScope,
    rows: List<ConversationRow>,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    relay: MutableState<String>,
    watchEnabled: MutableState<Boolean>,
) = MainScaffoldContent(activity, peer, scope, rows, permissionLauncher, relay, watchEnabled)(contentPadding)
