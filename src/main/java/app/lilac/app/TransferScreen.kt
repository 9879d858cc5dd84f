/*
 * Draws the full-screen overlay for moving an account between phones, picking what to show from
 * the current TransferState. Idle draws nothing. Receiving shows a scannable code for the link, or
 * a progress ring until a link exists, plus the status and a Cancel button. Sending shows a small
 * spinner beside its status. The done and failed states share one title, message and Done layout.
 * The single onDismiss callback serves both Cancel and Done, so the caller decides what dismissing
 * means in each state.
 */
package app.lilac.app

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues

@Composable
fun TransferSheet(state: TransferState, onDismiss: () -> Unit) {
    // Returning before the Box means an idle state composes no overlay at all, so nothing covers
    // or blocks the screen beneath.
    if (state is TransferState.Idle) return
    Box(
        Modifier.fillMaxSize().background(Color(0xCC141018)),
        contentAlignment = Alignment.Center,
    ) {
        LilacCard(
            Modifier.fillMaxWidth().padding(24.dp),
            padding = PaddingValues(24.dp),
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Each `is` branch smart-casts state, which is how Receiving, Sending and Failed
                // hand their own fields (link, status, detail) to the bodies below.
                when (state) {
                    is TransferState.Receiving -> ReceivingBody(state, onDismiss)
                    is TransferState.Sending -> Spinner(state.status)
                    // SendDone and ReceiveDone are matched by value rather than with `is`, so they
                    // carry no data of their own and use fixed text.
                    TransferState.SendDone -> Outcome(
                        "Sent ✓",
                        "Your new phone now has your account — your contacts come with it. Once it's set up, you can retire this phone.",
                        onDismiss,
                    )
                    TransferState.ReceiveDone -> Outcome(
                        "You're all set ✓",
                        "Your account moved over. Your contacts are here and you can carry on your conversations.",
                        onDismiss,
                    )
                    is TransferState.Failed -> Outcome("That didn't work", state.detail, onDismiss)
                    TransferState.Idle -> Unit
                }
            }
        }
    }
}

/**
 * Builds the receiving phone's view from r, reading only its link and status fields.
 */
@Composable
private fun ReceivingBody(r: TransferState.Receiving, onDismiss: () -> Unit) {
    Text("Set up this phone", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = LilacTokens.ink)
    Spacer(Modifier.height(6.dp))
    Text(
        "On your old phone, open Profile → \"Move to a new phone\", then point it at this code.",
        style = MaterialTheme.typography.bodySmall,
        color = LilacTokens.muted,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(16.dp))
    val link = r.link
    // While the link is still null the user sees a progress ring in the code's place; once it
    // arrives the code appears without other layout changes.
    if (link != null) {
        // The QR bitmap is only rebuilt when the link changes.
        val bmp = remember(link) { qrBitmap(link) }
        // aspectRatio(1f) keeps the code square at the card's full inner width.
        Image(bmp.asImageBitmap(), "Transfer code", Modifier.fillMaxWidth().aspectRatio(1f))
    } else {
        CircularProgressIndicator()
    }
    Spacer(Modifier.height(14.dp))
    Text(r.status, style = MaterialTheme.typography.bodyMedium, color = LilacTokens.muted, textAlign = TextAlign.Center)
    Spacer(Modifier.height(8.dp))
    // Cancel calls the same onDismiss as Done, so the caller cannot tell from the callback alone
    // whether the user aborted or finished.
    TextButton(onDismiss, Modifier.fillMaxWidth()) { Text("Cancel") }
}

/**
 * Compact inline progress row used while sending, where s is shown as-is beside the ring.
 */
@Composable
private fun Spinner(s: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Text(s, style = MaterialTheme.typography.bodyMedium, color = LilacTokens.ink)
    }
}

/**
 * Shared end-of-flow layout, with a centred title, a centred explanation and a full-width Done
 * button that calls onDismiss.
 */
@Composable
private fun Outcome(title: String, sub: String, onDismiss: () -> Unit) {
    Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = LilacTokens.ink, textAlign = TextAlign.Center)
    Spacer(Modifier.height(8.dp))
    Text(sub, style = MaterialTheme.typography.bodyMedium, color = LilacTokens.muted, textAlign = TextAlign.Center)
    Spacer(Modifier.height(18.dp))
    Button(onDismiss, Modifier.fillMaxWidth().height(50.dp), shape = MaterialTheme.shapes.large) { Text("Done") }
}
