/*
 * Renders the main content area by switching on the activity's tab state and, for the Chats tab,
 * on which conversation id is open. Most screen state is read from and written back to the
 * activity's fields, so a callback usually just sets a value and the next composition shows the
 * matching screen. Sending chat text and connecting from a pasted code run as coroutines in the
 * supplied scope. The relay URL and display name are saved to prefs, and the instant-on switch is
 * passed to the mail watch service, at the moment they change.
 */
package app.lilac.app

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.lilac.core.ChannelService
import app.lilac.core.Peer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The scaffold body: shows the screen for the current tab.
 */
internal class MainScaffoldContent(
    private val activity: MainActivity,
    private val peer: Peer?,
    private val scope: CoroutineScope,
    private val rows: List<ConversationRow>,
    private val notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val relayUrl: MutableState<String>,
    private val instantOn: MutableState<Boolean>,
) {
    /**
     * Declaring invoke as an operator lets callers use an instance like a composable function,
     * passing the scaffold's inner padding; the when block is evaluated again on each
     * recomposition.
     */
    @Composable
    operator fun invoke(pad: PaddingValues) {
        // The padding keeps every tab's screen inside the area the scaffold leaves free, anchored
        // at the top start.
        Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.TopStart) {
            // Back on any tab returns to Chats; an open chat or thread, composed after this, closes first.
            BackHandler { activity.tab.value = Tab.Chats }
            // Exactly one screen is composed per tab.
            when (activity.tab.value) {
                Tab.Chats -> {
                    val cid = activity.openConvId.value
                    // firstOrNull yields null for a null or unknown id, which sends control on to
                    // the next branch.
                    val official = activity.officials.firstOrNull { it.id == cid }
                    // Order matters: the id "peer" opens the direct chat only while a peer exists;
                    // otherwise an id matching an official account opens its thread, and anything
                    // else, including null, shows the list. For example, "peer" with a null peer
                    // falls through to the official lookup.
                    if (cid == "peer" && peer != null) ChatScreen(
                        peerName = activity.effectivePeerName(),
                        items = activity.chatLines,
                        connection = activity.chatStatus.value,
                        onSend = { t -> scope.launch { sendChatText(activity, t) } },
                        onBack = { activity.openConvId.value = null },
                        onRename = { activity.renameTarget.value = "peer" },
                    ) else if (official != null) {
                        // orEmpty lets the thread render with no stored list, but the ?.add calls
                        // below then do nothing for this id.
                        val msgs = activity.officialMsgs[official.id].orEmpty()
                        // onAct appends the action's ack text as a System message, and onSendMail
                        // appends the typed text as a Me message, into the same per-account list.
                        OfficialThreadScreen(
                            acct = official, msgs = msgs,
                            onAct = { a ->
                                activity.officialMsgs[official.id]
                                    ?.add(OfficialMessage(a.ack, OfficialMessage.From.System))
                            },
                            onSendMail = { text ->
                                activity.officialMsgs[official.id]
                                    ?.add(OfficialMessage(text, OfficialMessage.From.Me))
                            },
                            onBack = { activity.openConvId.value = null },
                        )
                    } else ConversationListScreen(
                        rows = rows,
                        onOpen = { id -> activity.openConvId.value = id },
                        onInvite = { activity.tab.value = Tab.Connect },
                        onRename = { id -> if (id == "peer") activity.renameTarget.value = "peer" },
                    )
                }
                // Relay edits update the shared state and are saved at once, so starting a receive
                // transfer on Profile uses the same URL.
                Tab.Connect -> InviteScreen(
                    invite = activity.inviteState.value, error = activity.inviteError.value,
                    onShare = { invite -> activity.shareInvite(invite) },
                    onScan = { activity.scanInvite() },
                    onPaste = { code -> scope.launch { connectWithText(activity, code) } },
                    onBack = { activity.tab.value = Tab.Chats },
                    relayUrl = relayUrl.value,
                    onRelayChange = { url -> relayUrl.value = url; activity.prefs.put("lilac_relay_url_v1", url) },
                )
                Tab.SignIn -> SignInIdScreen(
                    lilacId = activity.myLilacId.value,
                    onShare = { text -> activity.shareLilacId(text) },
                    onSign = { challenge -> activity.signChallenge(challenge) },
                    onScanWebsite = { activity.scanWebsiteSignIn() },
                    webState = activity.webSignIn.value,
                    onConfirmSignIn = { activity.confirmWebSignIn() },
                    onCancelSignIn = { activity.cancelWebSignIn() },
                    onBack = { activity.tab.value = Tab.Chats },
                )
                // onSavePhrase reopens onboarding with the current recovery words and thenConnect
                // false, and onRestoreStart begins a fresh Entering state.
                Tab.Profile -> ProfileScreen(
                    returning = activity.restoredState.value, readyMillis = activity.elapsedState.value, myName = activity.myName.value, onNameChange = { n -> activity.myName.value = n; activity.prefs.put(ChannelService.KEY_MY_NAME, n) },
                    onReceiveStart = { activity.startReceiveTransfer(relayUrl.value) },
                    onSendStart = { activity.scanTransferTicket() },
                    showRecovery = activity.hasPhrase.value, phraseSaved = activity.phraseSaved.value,
                    onRevealPhrase = { activity.revealRecoveryPhrase() },
                    onSavePhrase = { activity.onboardState.value = OnboardingState.Active(activity.recoveryWords.value, thenConnect = false) },
                    onRestoreStart = { activity.recoveryState.value = RecoveryState.Entering() },
                    onCreateBackup = { activity.startCreateBackup() },
                    onRestoreBackup = { activity.startRestoreBackup() },
                    instantOn = instantOn.value,
                    onToggleInstant = { on ->
                        // Turning it on asks for notification permission (API 33+).
                        if (on && Build.VERSION.SDK_INT >= 33) {
                            // The prompt only runs on API 33 and above. Its result is not awaited,
                            // so the flag and the service are set whatever the user answers.
                            notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                        }
                        instantOn.value = on
                        MailWatchService.setEnabled(activity, on)
                    },
                )
            }
        }
    }
}
