/*
 * Builds the "sign in elsewhere" screen as one scrolling column, drawing everything from its
 * parameters plus three pieces of local state. The ID section shows a QR code of lilacId, or a
 * waiting message while it is null. The website section renders the caller-owned webState and
 * reports taps only through the scan, confirm and cancel callbacks. The paste section keeps the
 * typed code, the last successful reply and the last error locally, and fills reply or signError
 * from the synchronous onSign result.
 */
package app.lilac.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Sign in elsewhere: shows the user's ID as a QR code to share or copy, and offers two
 * ways to sign in to a website:
 * 1) Scan the website's sign-in code, then confirm "Sign in to X?" (see [WebSignInState]).
 * 2) Paste the sign-in code, then send the signed reply back (shown as a QR code).
 */
@Composable
fun SignInIdScreen(
    lilacId: String?,
    onShare: (String) -> Unit,
    onSign: (String) -> String?,
    onScanWebsite: () -> Unit,
    webState: WebSignInState,
    onConfirmSignIn: () -> Unit,
    onCancelSignIn: () -> Unit,
    onBack: () -> Unit,
) {
    // Raw pasted code, passed to onSign unchanged; it is never trimmed here.
    var codeInput by remember { mutableStateOf("") }
    // Holds the result of the last successful onSign call for the current input; any edit clears
    // it, so a reply on screen always belongs to the text in the field.
    var reply by remember { mutableStateOf<String?>(null) }
    // Set only when onSign returns null. Each click sets exactly one of signError and reply, so
    // both never show at once.
    var signError by remember { mutableStateOf<String?>(null) }
    val clipboard = LocalClipboardManager.current

    // Scrolling is needed because the ID QR, the confirm card and a reply QR, each a square as
    // wide as the screen, can together be far taller than the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Sign in elsewhere", color = LilacTokens.ink, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(4.dp))
        Text(
            "Show this in another app to sign in as you — no email, no password.",
            color = LilacTokens.muted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(20.dp))

        // Until the caller supplies an ID, nothing here can be shared or copied; only the waiting
        // text is shown.
        if (lilacId != null) {
            // Keyed on lilacId, so the bitmap is built once per ID rather than on every
            // recomposition, for example on each keystroke in the code field below.
            val qr = remember(lilacId) { qrBitmap(lilacId) }
            LilacCard(Modifier.fillMaxWidth(), PaddingValues(20.dp)) {
                Image(
                    bitmap = qr.asImageBitmap(),
                    contentDescription = "Your Lilac ID",
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                )
            }
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = { onShare(lilacId) },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = MaterialTheme.shapes.large,
            ) { Text("Share my ID") }
            // Copies the plain ID string, the same value that is encoded in the QR code and passed
            // to onShare.
            TextButton(onClick = { clipboard.setText(AnnotatedString(lilacId)) }) { Text("Copy ID") }
        } else {
            Text("Preparing your ID…", color = LilacTokens.muted)
        }

        Spacer(Modifier.height(28.dp))
        Text("Signing in to a website?", color = LilacTokens.ink, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            "Scan the sign-in code it shows — Lilac signs you in, no copy/paste.",
            color = LilacTokens.muted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(12.dp))
        // Disabled only while a sign-in is running. In Idle, Confirm, Done and Failed it stays
        // enabled, so the user can start a new scan even while a confirmation card is open.
        Button(
            onClick = onScanWebsite,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            enabled = webState !is WebSignInState.Working,
            shape = MaterialTheme.shapes.large,
        ) { Text("Scan a website's sign-in code") }

        // Each WebSignInState gets its own block under the scan button. Idle adds nothing, and
        // Confirm is the only state with buttons.
        when (webState) {
            is WebSignInState.Idle -> Unit
            is WebSignInState.Confirm -> {
                Spacer(Modifier.height(16.dp))
                LilacCard(Modifier.fillMaxWidth(), PaddingValues(20.dp)) {
                    Text(
                        "Sign in to ${webState.site}?",
                        color = LilacTokens.ink,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Only continue if this is the site you opened. Lilac signs you in to ${webState.site} and nowhere else.",
                        color = LilacTokens.muted,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(16.dp))
                    // onConfirmSignIn takes no argument, so the site shown above is not handed
                    // back. The caller has to keep the pending request that matches this Confirm
                    // state.
                    Button(
                        onClick = onConfirmSignIn,
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = MaterialTheme.shapes.large,
                    ) { Text("Sign in to ${webState.site}") }
                    // Cancel only calls onCancelSignIn; any change of state here comes from the
                    // caller passing a new webState.
                    TextButton(onClick = onCancelSignIn, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
                }
            }
            is WebSignInState.Working -> {
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("Signing you in…", color = LilacTokens.muted, style = MaterialTheme.typography.bodyMedium)
                }
            }
            is WebSignInState.Done -> {
                Spacer(Modifier.height(12.dp))
                Text(
                    "Signed in to ${webState.site} ✓",
                    color = MaterialTheme.colorScheme.primary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            is WebSignInState.Failed -> {
                Spacer(Modifier.height(12.dp))
                Text(
                    webState.reason,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Spacer(Modifier.height(20.dp))
        Text("No camera? Paste the code", color = LilacTokens.ink, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(4.dp))
        Text(
            "Paste the code it shows you, then send back the reply.",
            color = LilacTokens.muted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(12.dp))

        LilacCard(Modifier.fillMaxWidth(), PaddingValues(16.dp)) {
            // Each edit also clears reply and signError. For example, after a code is signed and
            // its reply QR is shown, typing one more character hides the QR until "Sign in" is
            // pressed again.
            OutlinedTextField(
                value = codeInput,
                onValueChange = { codeInput = it; reply = null; signError = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Sign-in code") },
                placeholder = { Text("lilac://sign?req=…") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None),
                singleLine = false,
            )
            Spacer(Modifier.height(12.dp))
            // onSign runs synchronously inside the click handler, and its return value decides the
            // outcome: null means failure and shows the fixed error text, while any string becomes
            // the reply. An empty string counts as success, and its QR would be rendered.
            Button(
                onClick = {
                    val out = onSign(codeInput)
                    if (out == null) {
                        signError = "That code didn't look right, or this identity can't sign in elsewhere yet."
                        reply = null
                    } else {
                        reply = out
                        signError = null
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = codeInput.isNotBlank(),
                shape = MaterialTheme.shapes.large,
            ) { Text("Sign in") }
        }

        // The error is drawn outside the card, directly under it, and disappears on the next edit
        // or on a successful sign.
        signError?.let {
            Spacer(Modifier.height(8.dp))
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // This block exists only while reply is non-null, that is after a successful onSign for
        // the unchanged input.
        reply?.let { resp ->
            Spacer(Modifier.height(16.dp))
            Text("Send this reply back", color = LilacTokens.ink, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            // Keyed on resp, so signing the same code again with an identical result reuses the
            // bitmap, while a different reply builds a new one.
            val replyQr = remember(resp) { qrBitmap(resp) }
            LilacCard(Modifier.fillMaxWidth(), PaddingValues(16.dp)) {
                Image(
                    bitmap = replyQr.asImageBitmap(),
                    contentDescription = "Sign-in reply",
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                )
            }
            Spacer(Modifier.height(12.dp))
            // The reply goes through the same onShare callback as the ID, so the caller cannot
            // tell the two apart by the call alone.
            Button(
                onClick = { onShare(resp) },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = MaterialTheme.shapes.large,
            ) { Text("Share reply") }
            // Copies the reply text exactly as onSign returned it.
            TextButton(onClick = { clipboard.setText(AnnotatedString(resp)) }) { Text("Copy reply") }
        }

        Spacer(Modifier.height(20.dp))
        // Only calls onBack; the typed code and reply are remembered state that lasts only while
        // this composable stays in the composition.
        TextButton(onClick = onBack) { Text("Back") }
    }
}
