/*
 * Builds the profile screen as one composable that holds no app state except the draft text of the
 * name field. Every action is passed back through a caller-supplied lambda: name edits, phone
 * transfer, restore, backup, revealing or saving the phrase, and the instant-notification switch.
 * The caller owns returning, showRecovery, phraseSaved, instantOn and readyMillis, and the screen
 * redraws whenever they change. A fixed title sits above a scrolling column of cards, and the
 * recovery and backup cards appear only when showRecovery is true.
 */
package app.lilac.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ProfileScreen(
    returning: Boolean,
    readyMillis: Long,
    myName: String,
    onNameChange: (String) -> Unit,
    onReceiveStart: () -> Unit,
    onSendStart: () -> Unit,
    showRecovery: Boolean,
    phraseSaved: Boolean,
    onRevealPhrase: () -> Unit,
    onSavePhrase: () -> Unit,
    onRestoreStart: () -> Unit,
    onCreateBackup: () -> Unit,
    onRestoreBackup: () -> Unit,
    instantOn: Boolean,
    onToggleInstant: (Boolean) -> Unit,
) {
    // ifBlank treats empty and whitespace-only names alike, so "" or "   " shows as "You" in both
    // the avatar and the heading, while the text field below still holds the raw value.
    val displayName = myName.ifBlank { "You" }
    // The title sits outside the scrolling column, so it stays fixed at the top while everything
    // under it scrolls.
    Column(Modifier.fillMaxSize()) {
        Text(
            "Profile",
            modifier = Modifier.padding(start = 20.dp, top = 18.dp, bottom = 10.dp),
            style = MaterialTheme.typography.headlineSmall, color = LilacTokens.ink,
            fontWeight = FontWeight.ExtraBold,
        )
        // Padding comes after verticalScroll, so the 20dp side margins apply to the scrolled
        // content rather than shrinking the scroll container.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(12.dp))
            Avatar(displayName, LilacTokens.brand, size = 72.dp)
            Spacer(Modifier.height(12.dp))
            Text(displayName, style = MaterialTheme.typography.titleLarge,
                color = LilacTokens.ink, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // Only the wording changes with returning; the pill's look is the same in both cases.
            StatusPill(
                text = if (returning) "It's really you — welcome back" else "It's really you, on this device",
            )

            Spacer(Modifier.height(20.dp))
            LilacCard(Modifier.fillMaxWidth(), padding = PaddingValues(20.dp)) {
                Text("Your name", fontWeight = FontWeight.Bold, color = LilacTokens.ink,
                    style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(4.dp))
                Text("This is what friends see. Change it anytime.",
                    style = MaterialTheme.typography.bodySmall, color = LilacTokens.muted)
                Spacer(Modifier.height(10.dp))
                // The remember call has no key, so myName seeds the field only on first
                // composition. If the caller later changes myName, the text already typed here is
                // not replaced.
                var name by remember { mutableStateOf(myName) }
                // Any edit that would make the raw text longer than 24 characters is dropped
                // whole: the field keeps its old value and onNameChange is not called. The field
                // keeps the untrimmed text, but the callback gets the trimmed form, so typing "
                // Ana " shows " Ana " and reports "Ana".
                OutlinedTextField(
                    value = name,
                    onValueChange = { if (it.length <= 24) { name = it; onNameChange(it.trim()) } },
                    placeholder = { Text("Your name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            Spacer(Modifier.height(16.dp))
            LilacCard(Modifier.fillMaxWidth(), padding = PaddingValues(20.dp)) {
                Text("Move between phones", fontWeight = FontWeight.Bold,
                    color = LilacTokens.ink, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(4.dp))
                Text("Switching phones? Hold them side by side to bring everything across — no account to log into.",
                    style = MaterialTheme.typography.bodySmall, color = LilacTokens.muted)
                Spacer(Modifier.height(12.dp))
                // These buttons hand their clicks straight to the caller's lambdas. The screen
                // does not track whether a transfer or restore is running.
                Button(
                    onClick = onReceiveStart,
                    shape = MaterialTheme.shapes.large,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                ) { Text("Bring my account here") }
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = onSendStart,
                    shape = MaterialTheme.shapes.large,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                ) { Text("Send my account to a new phone") }
                Spacer(Modifier.height(4.dp))
                // The two restore paths are text buttons stretched to full width, which sets them
                // below the main transfer buttons.
                TextButton(onClick = onRestoreStart, modifier = Modifier.fillMaxWidth()) { Text("Restore from your recovery phrase") }
                TextButton(onClick = onRestoreBackup, modifier = Modifier.fillMaxWidth()) { Text("Restore from a backup file") }
            }

            Spacer(Modifier.height(16.dp))
            LilacCard(Modifier.fillMaxWidth(), padding = PaddingValues(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the text column all the width the switch does not need, so
                    // long text wraps and the switch stays at the right edge.
                    Column(Modifier.weight(1f)) {
                        Text("Get notified instantly", fontWeight = FontWeight.Bold,
                            color = LilacTokens.ink, style = MaterialTheme.typography.titleSmall)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Normally Lilac checks for mail now and then. Turn this on to be told the moment a letter arrives. It uses more battery and keeps a small notice showing while it's on.",
                            style = MaterialTheme.typography.bodySmall, color = LilacTokens.muted,
                        )
                    }
                    Spacer(Modifier.size(12.dp))
                    // The switch is controlled: it shows instantOn and only reports the requested
                    // value. It flips only after the caller passes a new instantOn back in.
                    Switch(checked = instantOn, onCheckedChange = onToggleInstant)
                }
            }

            // When showRecovery is false, both the recovery-phrase card and the locked-backup card
            // are left out, along with their spacers.
            if (showRecovery) {
                Spacer(Modifier.height(16.dp))
                LilacCard(Modifier.fillMaxWidth(), padding = PaddingValues(20.dp)) {
                    Text("Your recovery phrase", fontWeight = FontWeight.Bold,
                        color = LilacTokens.ink, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Twelve words that bring your account back if you ever lose this phone and can't hold it next to a new one. Write them down and keep them safe.",
                        style = MaterialTheme.typography.bodySmall, color = LilacTokens.muted,
                    )
                    Spacer(Modifier.height(12.dp))
                    // phraseSaved picks the state. When true, the card shows a green "Saved" mark
                    // and an outlined button to reveal the phrase again. When false, it shows a
                    // rose warning and a filled button that calls onSavePhrase.
                    if (phraseSaved) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The icon has no content description because the "Saved" text beside
                            // it already says the same thing.
                            Icon(Icons.Rounded.Check, null, Modifier.size(18.dp), tint = LilacTokens.green)
                            Spacer(Modifier.size(8.dp))
                            Text("Saved", color = LilacTokens.green,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodySmall)
                        }
                        Spacer(Modifier.height(10.dp))
                        OutlinedButton(
                            onClick = onRevealPhrase,
                            shape = MaterialTheme.shapes.large,
                            modifier = Modifier.fillMaxWidth().height(50.dp),
                        ) { Text("Show my recovery phrase") }
                    } else {
                        Text("Not saved yet", color = LilacTokens.rose,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(10.dp))
                        Button(
                            onClick = onSavePhrase,
                            shape = MaterialTheme.shapes.large,
                            modifier = Modifier.fillMaxWidth().height(50.dp),
                        ) { Text("Back up my account") }
                    }
                }

                Spacer(Modifier.height(16.dp))
                LilacCard(Modifier.fillMaxWidth(), padding = PaddingValues(20.dp)) {
                    Text("Keep a backup anywhere", fontWeight = FontWeight.Bold,
                        color = LilacTokens.ink, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Don't want to write words down? Lock a backup with a phrase you choose and save it in your cloud drive or notes. Only your phrase can open it.",
                        style = MaterialTheme.typography.bodySmall, color = LilacTokens.muted,
                    )
                    Spacer(Modifier.height(12.dp))
                    // This is the only control in the backup card, and onCreateBackup does all the
                    // work.
                    OutlinedButton(
                        onClick = onCreateBackup,
                        shape = MaterialTheme.shapes.large,
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                    ) { Text("Create a locked backup") }
                }
            }

            Spacer(Modifier.height(16.dp))
            LilacCard(Modifier.fillMaxWidth(), padding = PaddingValues(20.dp)) {
                // The promise lines are fixed text and do not depend on any parameter.
                PromiseRow("Your keys never leave this device")
                Spacer(Modifier.height(10.dp))
                PromiseRow("Only senders you've approved can reach you")
                Spacer(Modifier.height(10.dp))
                PromiseRow("Your mailbox is one you control")
            }
            Spacer(Modifier.height(16.dp))
            // Like the status pill, this line changes wording with returning.
            Text(
                if (returning) "Your mailbox is right where you left it." else "Your mailbox is ready.",
                style = MaterialTheme.typography.bodyMedium, color = LilacTokens.muted,
            )
            // The timing line appears only for a positive readyMillis, so 0 or a negative value
            // hides it. Dividing by 1000.0 gives a Double: 1234 shows as "ready in 1.234s" and
            // 2000 as "ready in 2.0s".
            if (readyMillis > 0) {
                Spacer(Modifier.height(8.dp))
                Text("ready in ${readyMillis / 1000.0}s",
                    style = MaterialTheme.typography.labelSmall, color = LilacTokens.faint)
            }
        }
    }
}

/**
 * Draws one checkmarked line: a decorative green check, a 12dp gap, then the text. It is internal,
 * so other screens in the same module can reuse it.
 */
@Composable
internal fun PromiseRow(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.Check, contentDescription = null,
            modifier = Modifier.size(20.dp), tint = LilacTokens.green)
        Spacer(Modifier.size(12.dp))
        Text(text, style = MaterialTheme.typography.bodyLarge, color = LilacTokens.ink)
    }
}
