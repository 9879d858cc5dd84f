/*
 * Draws a dimmed full-screen scrim holding one card, whose contents depend on the RecoveryState
 * variant: the saved words, a field for typing words to restore from, or a fixed confirmation. The
 * caller owns the state and must move it between variants. The sheet only reports back, with the
 * raw typed text through onSubmit and with onDismiss from every closing button. EnteringBody keeps
 * the typed text itself and reads busy and error from the state. PhraseGrid splits the words into
 * two index ranges, and each WordColumn draws one range.
 */
package app.lilac.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The recovery-phrase sheet. It shows the saved phrase, takes a phrase to restore from,
 * or confirms a finished restore; nothing is drawn while idle. An account without a
 * phrase is told so plainly, with the side-by-side transfer as the way to move it.
 */
@Composable
fun RecoverySheet(
    state: RecoveryState,
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Returning before the Box means the idle state draws neither the scrim nor the card.
    if (state is RecoveryState.Idle) return
    Box(
        Modifier.fillMaxSize().background(Color(0xCC141018)),
        contentAlignment = Alignment.Center,
    ) {
        LilacCard(modifier = Modifier.fillMaxWidth().padding(24.dp), padding = PaddingValues(24.dp)) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Showing and Entering bring their own data into their bodies, while Restored carries
            // none and so fills the shared Outcome layout with fixed text.
            when (state) {
                is RecoveryState.Showing -> ShowingBody(state.words, onDismiss)
                is RecoveryState.Entering -> EnteringBody(state, onSubmit, onDismiss)
                RecoveryState.Restored -> Outcome(
                    title = "You're back ✓",
                    body = "This phone is you again. Start a new invite to reconnect with " +
                        "friends — your old contacts and mailbox address don't travel in a phrase.",
                    onDismiss = onDismiss,
                )
                RecoveryState.Idle -> Unit
            }
            }
        }
    }
}

@Composable
private fun ShowingBody(words: List<String>, onDismiss: () -> Unit) {
    Text(
        "Your recovery phrase",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
        color = LilacTokens.ink,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(6.dp))
    Text(
        "Write these twelve words down in order and keep them somewhere safe. Anyone " +
            "who has them can become you, so don't photograph or share them.",
        style = MaterialTheme.typography.bodySmall,
        color = LilacTokens.muted,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(16.dp))
    // An empty list is how an account without a phrase reaches this body, so the message replaces
    // the grid, and the same dismiss button still closes the sheet.
    if (words.isEmpty()) {
        Text(
            "This account was made before recovery phrases existed, so it doesn't have one. " +
                "To move it, hold your phones side by side instead.",
            style = MaterialTheme.typography.bodyMedium,
            color = LilacTokens.ink,
            textAlign = TextAlign.Center,
        )
    } else {
        PhraseGrid(words)
    }
    Spacer(Modifier.height(18.dp))
    Button(
        onClick = onDismiss,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        shape = MaterialTheme.shapes.large,
    ) { Text("I've saved them") }
}

/** The words in two numbered columns; the left one takes the extra word when the count is odd. */
@Composable
fun PhraseGrid(words: List<String>) {
    // Adding one before halving rounds up, so the left column gets the odd word: 12 words gives
    // half = 6, with indices 0..5 on the left and 6..11 on the right; 11 words gives half = 6, so
    // six words on the left and five on the right; 0 words gives half = 0, so both columns are
    // empty.
    val half = (words.size + 1) / 2
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Equal weights give both columns the same width, whatever the word lengths.
        WordColumn(words, 0, half, Modifier.weight(1f))
        WordColumn(words, half, words.size, Modifier.weight(1f))
    }
}

@Composable
private fun WordColumn(words: List<String>, from: Int, to: Int, modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // `until` leaves out `to`, so neighbouring ranges never overlap. Labels use i + 1, so the
        // right column carries on the left's count, for example 7 to 12 for twelve words.
        for (i in from until to) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(LilacTokens.canvas, RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    "${i + 1}",
                    style = MaterialTheme.typography.labelSmall,
                    color = LilacTokens.faint,
                    modifier = Modifier.width(20.dp),
                )
                Text(
                    words[i],
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = LilacTokens.ink,
                )
            }
        }
    }
}

@Composable
private fun EnteringBody(
    state: RecoveryState.Entering,
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    Text(
        "Restore with a recovery phrase",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
        color = LilacTokens.ink,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(6.dp))
    Text(
        "Type the twelve words you saved, in order, separated by spaces. " +
            "This replaces the account on this phone with your old one.",
        style = MaterialTheme.typography.bodySmall,
        color = LilacTokens.muted,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(14.dp))
    // The typed text lives only in this composable. It survives recompositions caused by busy or
    // error changes. It is lost once Entering leaves composition, so a retry after the sheet
    // closes starts with an empty field.
    var text by remember { mutableStateOf("") }
    OutlinedTextField(
        value = text, onValueChange = { text = it },
        modifier = Modifier.fillMaxWidth().height(120.dp),
        enabled = !state.busy,
        placeholder = { Text("Your twelve words") },
        isError = state.error != null,
    )
    // Any non-null error both marks the field as in error and shows the message under it. A null
    // error clears both.
    if (state.error != null) {
        Spacer(Modifier.height(8.dp))
        Text(state.error, style = MaterialTheme.typography.bodySmall, color = LilacTokens.rose, textAlign = TextAlign.Center)
    }
    Spacer(Modifier.height(16.dp))
    // While busy, a spinner replaces both Restore and Cancel, so neither onSubmit nor onDismiss
    // can fire until the state drops busy.
    if (state.busy) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
    } else {
        Button(
            onClick = { onSubmit(text) },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = MaterialTheme.shapes.large,
        ) { Text("Restore", fontWeight = FontWeight.SemiBold) }
        Spacer(Modifier.height(6.dp))
        TextButton(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Cancel", color = LilacTokens.faint) }
    }
}

/**
 * A plain result layout with a title, a body and one button that only dismisses. In this code only
 * the Restored state uses it.
 */
@Composable
private fun Outcome(title: String, body: String, onDismiss: () -> Unit) {
    Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = LilacTokens.ink, textAlign = TextAlign.Center)
    Spacer(Modifier.height(8.dp))
    Text(body, style = MaterialTheme.typography.bodyMedium, color = LilacTokens.muted, textAlign = TextAlign.Center)
    Spacer(Modifier.height(18.dp))
    Button(
        onClick = onDismiss,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        shape = MaterialTheme.shapes.large,
    ) { Text("Carry on") }
}
