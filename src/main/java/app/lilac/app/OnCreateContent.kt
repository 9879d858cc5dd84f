package app.lilac.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import app.lilac.core.MailboxStore

/**
 * The body of the app: a note while the mailbox is opening or has failed to
 * open, otherwise the conversation list and the sheets that open over it.
 */
@Composable
internal fun OnCreateContent(
    store: MailboxStore,
    activity: MainActivity,
    postStartedAt: Long,
) {
    // A scope that lives exactly as long as this composition.
    val scope = rememberCoroutineScope()

    // Read from prefs only on the first composition. With no saved value the default relay is
    // used, and later edits change only this state.
    var relay by remember {
        mutableStateOf(activity.prefs.get("lilac_relay_url_v1") ?: DEFAULT_RELAY)
    }
    // Also read once. Toggling updates this state and does not read the service again.
    var watchEnabled by remember { mutableStateOf(MailWatchService.isEnabled(activity)) }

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
        relayEffect(store, activity, postStartedAt)
    }

    // Runs once for the activity's CoT stream.
    LaunchedEffect(Unit) {
        streamCotEffect(activity)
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
                                name = activity.effectivePeerName(),
                                preview = activity.chatLines.lastOrNull()?.text ?: "Say hello 👋",
                                time = "",
                                unread = 0,
                                box = it.box,
                            ),
                        )
                    }
                }

            // Runs again whenever the tab changes.
            LaunchedEffect(activity.tab.value) {
                // The key is only the tab, so a relay change alone does not restart this. It keeps
                // the relay value it was launched with.
                jumpListEffect(activity, relay)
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
                    onRelayChange = { relay = it },
                    watchEnabled = watchEnabled,
                    onWatchEnabledChange = { watchEnabled = it },
                )
            }

            // The rename dialog, shown while a rename is pending.
            val rename = activity.renameTarget.value
            if (rename != null) {
                // A nickname wins over the peer's own name. With neither, the field starts empty.
                val current = activity.peerNick.value ?: activity.peerName.value ?: ""
                RenameDialog(
                    initial = current,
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
