/*
 * Draws a full-screen backup or restore overlay whose content depends entirely on the BackupState
 * the caller passes in. The sheet never touches account data itself. It only reports what the user
 * chose through onCreate, onRestore and onDismiss. BackupSheet picks a body for each state
 * subtype. Each body keeps what the user types in remembered local state, while busy flags and
 * error text come from the state object. The small helpers at the end keep titles, body text,
 * buttons and masked fields styled the same across bodies.
 */
package app.lilac.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The backup/restore sheet. Two paths:
 *
 *   • **Back up** — choose a memorable phrase (typed twice), then display a
 *     QR + copyable backup locked with that phrase.
 *   • **Restore** — paste a backup + phrase to bring the old account back.
 *
 * Nothing is drawn while the state is [BackupState.Idle].
 */
@Composable
fun BackupSheet(
    state: BackupState,
    onCreate: (phrase: String) -> Unit,
    onRestore: (backupLink: String, phrase: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Returning before the Box means Idle draws no scrim at all, so nothing behind the sheet is
    // covered or blocked.
    if (state is BackupState.Idle) return

    // The Color value is ARGB, so its leading 0xCC byte is alpha, making the scrim about 80%
    // opaque over the whole screen.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xCC141018)), // scrim
        contentAlignment = Alignment.Center,
    ) {
        LilacCard(Modifier
            .fillMaxWidth()
            .padding(24.dp), padding = PaddingValues(24.dp)) {
            // Scrolling lets the taller bodies, such as the one holding a full-width QR image,
            // still fit on short screens.
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                when (state) {
                    is BackupState.Creating -> CreatingBody(state, onCreate, onDismiss)
                    is BackupState.Showing -> ShowingBody(state.link, onDismiss)
                    is BackupState.Restoring -> RestoringBody(state, onRestore, onDismiss)
                    BackupState.Restored -> Outcome(
                        title = "You're back ✓",
                        message = "This phone is you again. Start a new invite to reconnect with friends — your old contacts and mailbox address don't travel in a backup.",
                        onDone = onDismiss,
                    )
                    // Idle can never reach this point because of the early return, but the branch
                    // keeps the when exhaustive over every state subtype.
                    BackupState.Idle -> {}
                }
            }
        }
    }
}

@Composable
private fun CreatingBody(
    state: BackupState.Creating,
    onCreate: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    Title("Make a backup you can keep anywhere")
    Spacer(Modifier.height(6.dp))
    Body("Pick a memorable phrase of a few words. We'll lock your account with it and give you a backup you can save in your cloud drive, notes, or a message to yourself — it's useless to anyone who doesn't know your phrase.")
    Spacer(Modifier.height(14.dp))

    // These values live only while CreatingBody stays composed, so leaving this state and coming
    // back starts with empty fields.
    var phrase by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var mismatch by remember { mutableStateOf(false) }
    // Editing either field clears the mismatch flag, so the warning goes away as soon as the user
    // starts correcting.
    SecretField("Your phrase", phrase) { phrase = it; mismatch = false }
    Spacer(Modifier.height(10.dp))
    SecretField("Type it again", confirm) { confirm = it; mismatch = false }

    // A local mismatch takes precedence over state.error. When neither is set, shown is null and
    // no error line is drawn.
    val shown = if (mismatch) "Those two don't match. Type the same phrase twice." else state.error
    if (shown != null) {
        Spacer(Modifier.height(8.dp))
        Text(shown, color = LilacTokens.rose, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
    }
    Spacer(Modifier.height(16.dp))
    // While busy, the spinner takes the place of the buttons, so onCreate cannot be fired again
    // until the caller reports back.
    if (state.busy) {
        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
    } else {
        PrimaryButton("Create my backup") {
            // Both fields are trimmed only for this comparison, so "blue sky " and "blue sky"
            // count as equal, but onCreate still receives the untrimmed phrase, here "blue sky ".
            if (phrase.trim() != confirm.trim()) {
                mismatch = true
            } else {
                onCreate(phrase)
            }
        }
        Spacer(Modifier.height(4.dp))
        TextButton(onDismiss, Modifier.fillMaxWidth()) { Text("Not now") }
    }
}

@Composable
private fun ShowingBody(link: String, onDismiss: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    Title("Your backup is ready")
    Spacer(Modifier.height(6.dp))
    Body("Save this somewhere you can find it later — your cloud drive, your notes, a message to yourself. It's locked by your phrase, so it's safe even if someone else sees it. You'll need both this and your phrase to come back.")
    Spacer(Modifier.height(16.dp))
    // Keying remember on link rebuilds the QR bitmap only when the link changes, not on every
    // recomposition.
    val bitmap = remember(link) { qrBitmap(link) }
    // fillMaxWidth together with aspectRatio(1f) makes the code a square as wide as the card.
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "Backup code",
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f),
    )
    Spacer(Modifier.height(14.dp))
    // Copies the same link string that the QR image was built from, as plain text.
    PrimaryButton("Copy backup") { clipboard.setText(AnnotatedString(link)) }
    Spacer(Modifier.height(4.dp))
    TextButton(onDismiss, Modifier.fillMaxWidth()) { Text("Done") }
}

@Composable
private fun RestoringBody(
    state: BackupState.Restoring,
    onRestore: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    Title("Restore from a backup")
    Spacer(Modifier.height(6.dp))
    Body("Paste the backup you saved, then type the phrase you locked it with. This replaces the account on this phone with your old one.")
    Spacer(Modifier.height(14.dp))

    var backup by remember { mutableStateOf("") }
    var phrase by remember { mutableStateOf("") }
    // The backup field is unmasked and has a fixed 110dp height for long pasted text. It is also
    // disabled while busy, and any state.error outlines it, in addition to the error line shown
    // below.
    OutlinedTextField(
        value = backup,
        onValueChange = { backup = it },
        modifier = Modifier
            .fillMaxWidth()
            .height(110.dp),
        enabled = !state.busy,
        placeholder = { Text("Paste your backup code") },
        isError = state.error != null,
    )
    Spacer(Modifier.height(10.dp))
    // Unlike in CreatingBody, the phrase field here is disabled while a restore is running.
    SecretField("Your phrase", phrase, enabled = !state.busy) { phrase = it }

    if (state.error != null) {
        Spacer(Modifier.height(8.dp))
        Text(state.error, color = LilacTokens.rose, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
    }
    Spacer(Modifier.height(16.dp))
    if (state.busy) {
        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
    } else {
        // Both values are passed exactly as typed, with no local check. Any rejection can only
        // come back as state.error on a later state.
        PrimaryButton("Restore my account") { onRestore(backup, phrase) }
        Spacer(Modifier.height(4.dp))
        TextButton(onDismiss, Modifier.fillMaxWidth()) { Text("Not now") }
    }
}

@Composable
private fun Title(text: String) = Text(
    text,
    style = MaterialTheme.typography.titleLarge,
    fontWeight = FontWeight.Bold,
    color = LilacTokens.ink,
    textAlign = TextAlign.Center,
)

@Composable
private fun Body(text: String) = Text(
    text,
    style = MaterialTheme.typography.bodySmall,
    color = LilacTokens.muted,
    textAlign = TextAlign.Center,
)

@Composable
private fun PrimaryButton(text: String, onClick: () -> Unit) {
    // Every primary action shares this full-width, 50dp-tall button style.
    Button(onClick, Modifier.fillMaxWidth().height(50.dp), shape = MaterialTheme.shapes.large) {
        Text(text)
    }
}

@Composable
private fun SecretField(label: String, value: String, enabled: Boolean = true, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
    )
}

/**
 * Used for the Restored state. Its only action is the caller's onDone, which BackupSheet wires to
 * onDismiss.
 */
@Composable
private fun Outcome(title: String, message: String, onDone: () -> Unit) {
    Title(title)
    Spacer(Modifier.height(8.dp))
    Text(message, style = MaterialTheme.typography.bodyMedium, color = LilacTokens.muted, textAlign = TextAlign.Center)
    Spacer(Modifier.height(18.dp))
    PrimaryButton("Done", onDone)
}
