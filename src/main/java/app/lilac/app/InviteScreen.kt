/*
 * Builds the invite screen as one scrolling column. The top part shows the user's own invite as a
 * QR code with a share button, or an error, or a waiting message. The bottom part lets the user
 * join a friend's invite by scanning it or pasting a link, and lets them edit the relay server
 * address. The caller supplies the invite, the error and the relay URL, and every action goes back
 * out through the callbacks. Only the pasted text is held here.
 */
package app.lilac.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.lilac.core.Invite

@Composable
fun InviteScreen(
    invite: Invite?,
    error: String?,
    onShare: (Invite) -> Unit,
    onScan: () -> Unit,
    onPaste: (String) -> Unit,
    onBack: () -> Unit,
    relayUrl: String,
    onRelayChange: (String) -> Unit,
) {
    // The pasted text is kept with remember, so it survives recomposition but is lost once this
    // composable leaves composition.
    var pasted by remember { mutableStateOf("") }
    val context = LocalContext.current
    // verticalScroll comes before padding, so the 24dp inset sits inside the scrolled content and
    // scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Invite a friend", color = LilacTokens.ink, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(4.dp))
        Text(
            "They scan this, or you send them the link. That's it.",
            color = LilacTokens.muted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(20.dp))
        // The invite is checked first, so if the caller passes both an invite and an error, the
        // error is not shown.
        if (invite != null) {
            // Keying remember on the invite means the QR bitmap is built from the invite's link
            // only when the invite changes, not on every keystroke in the paste field below.
            val bmp = remember(invite) { qrBitmap(invite.toLink()) }
            LilacCard(Modifier.fillMaxWidth(), padding = PaddingValues(20.dp)) {
                // Full width plus a 1:1 aspect ratio keeps the QR image square at any screen
                // width.
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = "Your invite",
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                )
            }
            Spacer(Modifier.height(16.dp))
            // The lambda captures the non-null invite from this branch, so onShare always gets the
            // invite that is currently displayed.
            Button(
                onClick = { onShare(invite) },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = MaterialTheme.shapes.large,
            ) { Icon(Icons.Outlined.Share, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text("Share your invite") }
        } else if (error != null) {
            Text(error, color = LilacTokens.rose, style = MaterialTheme.typography.bodyMedium)
        } else {
            // This message appears only while both invite and error are null.
            Text("Preparing your invite…", color = LilacTokens.muted)
        }

        Spacer(Modifier.height(24.dp))
        HorizontalDivider()
        Spacer(Modifier.height(24.dp))

        Text("Got an invite from a friend?", color = LilacTokens.ink, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        Button(onClick = onScan, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Outlined.QrCodeScanner, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Scan their QR code")
        }
        Spacer(Modifier.height(12.dp))
        // Typing only updates local state; nothing reaches the caller until the connect button is
        // pressed.
        OutlinedTextField(
            value = pasted,
            onValueChange = { pasted = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("…or paste their invite link") },
        )
        Spacer(Modifier.height(8.dp))
        // The button is enabled only once the text holds a non-whitespace character, and the text
        // is passed on exactly as typed, without trimming.
        OutlinedButton(
            onClick = { onPaste(pasted) },
            modifier = Modifier.fillMaxWidth(),
            enabled = pasted.isNotBlank(),
        ) { Text("Connect with this invite") }

        Spacer(Modifier.height(24.dp))
        // This field is controlled by the caller, so onRelayChange must feed the new value back
        // through relayUrl or the text will not change.
        OutlinedTextField(
            value = relayUrl,
            onValueChange = onRelayChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Relay server") },
        )
        TextButton(onClick = onBack) { Text("Back") }
    }
}
