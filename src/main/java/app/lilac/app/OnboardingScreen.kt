/*
 * Shows a modal recovery-phrase card only while the state is Active, keeping the current step in
 * remembered state and composing exactly one body per step. Welcome and Show move forward through
 * onNext lambdas. Verify asks for two randomly chosen words, compares them case-insensitively
 * after trimming, and on a match calls onSaved before switching to Done. The dismiss paths never
 * change the step themselves and leave removal to the caller. Small private helpers give the
 * bodies a shared title, text, button and field style.
 */
package app.lilac.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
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
import kotlin.random.Random

/**
 * Recovery-phrase flow, staged inside one card over a dimmed backdrop:
 *
 *  1. **Welcome** — what this account is and why the phrase matters.
 *  2. **Show**    — the twelve words on-screen.
 *  3. **Verify**  — retype two randomly chosen words to prove it was saved.
 *  4. **Done**    — reassurance.
 *
 * The words come from [OnboardingState.Active].
 */
@Composable
fun OnboardingSheet(
    state: OnboardingState,
    /** Called once the user finishes verifying. */
    onSaved: () -> Unit,
    /** Called to dismiss the flow. */
    onDismiss: () -> Unit,
) {
    // Any other state composes nothing, so the caller shows or hides the sheet just by changing
    // the state it passes.
    if (state !is OnboardingState.Active) return
    val words = state.words
    // Keyed on the word list, so a new phrase restarts the flow at Welcome, while recompositions
    // with the same list keep the current step.
    var step by remember(words) { mutableStateOf(Step.Welcome) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC141018)),
        contentAlignment = Alignment.Center,
    ) {
        LilacCard(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            padding = PaddingValues(24.dp),
        ) {
            // Scrolling lets the longer bodies, such as the phrase step, fit inside the card on
            // short screens.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                when (step) {
                    Step.Welcome -> WelcomeBody(
                        onNext = { step = Step.Show },
                        onDismiss = onDismiss,
                    )
                    Step.Show -> ShowBody(
                        words = words,
                        onNext = { step = Step.Verify },
                        onDismiss = onDismiss,
                    )
                    // onSaved runs before the step change, so the caller learns of success even
                    // though Done is still on screen; failed attempts never reach it.
                    Step.Verify -> VerifyBody(
                        words = words,
                        onVerified = {
                            onSaved()
                            step = Step.Done
                        },
                        onBack = { step = Step.Show },
                    )
                    // The flow is complete here, so finishing just reuses the dismiss callback.
                    Step.Done -> DoneBody(onDone = onDismiss)
                }
            }
        }
    }
}

/**
 * Declared in flow order; only Verify can move backwards, to Show, and nothing returns to Welcome.
 */
private enum class Step { Welcome, Show, Verify, Done }

@Composable
private fun WelcomeBody(onNext: () -> Unit, onDismiss: () -> Unit) {
    Title("Welcome to Lilac")
    Spacer(Modifier.height(8.dp))
    Body(
        "You're all set — no email, no password. This phone is your account.\n\n" +
            "If you ever lose this phone, the only way back is a twelve-word recovery " +
            "phrase. Let's save it now, while it's easy.",
    )
    Spacer(Modifier.height(18.dp))
    PrimaryButton("Save my recovery phrase", onNext)
    Spacer(Modifier.height(4.dp))
    // Skipping calls onDismiss without onSaved, so from the caller's side the phrase stays
    // unverified.
    TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Maybe later") }
}

@Composable
private fun ShowBody(words: List<String>, onNext: () -> Unit, onDismiss: () -> Unit) {
    Title("Your recovery phrase")
    Spacer(Modifier.height(6.dp))
    Body(
        "Write these twelve words down in order and keep them somewhere safe. Anyone " +
            "who has them can become you, so don't photograph or share them.",
    )
    Spacer(Modifier.height(16.dp))
    PhraseGrid(words)
    Spacer(Modifier.height(18.dp))
    PrimaryButton("I've written them down", onNext)
    Spacer(Modifier.height(4.dp))
    TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Maybe later") }
}

@Composable
private fun VerifyBody(words: List<String>, onVerified: () -> Unit, onBack: () -> Unit) {
    // Pick two distinct indices once per phrase; the user retypes those two words.
    val (i, j) = remember(words) {
        // Needs at least two words: with one the loop below never ends, and with none nextInt
        // throws.
        val a = Random.nextInt(words.size)
        var b = Random.nextInt(words.size)
        while (b == a) b = Random.nextInt(words.size)
        // Sorted so the fields follow phrase order; for example a=9 and b=3 give (3, 9), shown as
        // Word 4 then Word 10.
        if (a < b) a to b else b to a
    }
    // These slots and the chosen indices belong to this composition, so leaving for Show discards
    // them and returning draws a fresh pair with empty fields.
    val first = remember { mutableStateOf("") }
    val second = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }

    Title("Quick check")
    Spacer(Modifier.height(6.dp))
    Body("To make sure you've got them, type these two words from your phrase.")
    Spacer(Modifier.height(14.dp))
    WordField(label = "Word ${i + 1}", value = first.value) {
        first.value = it
        // Any edit clears the mismatch message, so a stale error never sits under corrected input.
        error.value = null
    }
    Spacer(Modifier.height(10.dp))
    WordField(label = "Word ${j + 1}", value = second.value) {
        second.value = it
        error.value = null
    }
    error.value?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, style = MaterialTheme.typography.bodySmall, color = LilacTokens.rose,
            textAlign = TextAlign.Center)
    }
    Spacer(Modifier.height(16.dp))
    PrimaryButton("Confirm") {
        // Both words must match after trimming outer whitespace, ignoring case; for example "
        // Apple " passes for "apple", but a wrong second word fails the whole check.
        val ok = first.value.trim().equals(words[i], ignoreCase = true) &&
            second.value.trim().equals(words[j], ignoreCase = true)
        if (ok) {
            onVerified()
        } else {
            // The step and the typed text stay as they are, so the user can correct one field and
            // confirm again.
            error.value = "That doesn't match. Check your written phrase and try again."
        }
    }
    Spacer(Modifier.height(4.dp))
    // Returning to Show lets the user reread the phrase; coming back here picks new positions.
    TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Back to phrase") }
}

@Composable
private fun DoneBody(onDone: () -> Unit) {
    Title("Saved ✓")
    Spacer(Modifier.height(8.dp))
    Body(
        "Your account is safe. Keep those twelve words somewhere only you can reach — " +
            "they're the only way back if you lose this phone.",
    )
    Spacer(Modifier.height(18.dp))
    PrimaryButton("Done", onDone)
}

/**
 * Shared bold, centered heading in the ink colour for every step.
 */
@Composable
private fun Title(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleLarge,
        color = LilacTokens.ink,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}

/**
 * Centered explanatory text in the muted colour, used under each title.
 */
@Composable
private fun Body(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium,
        color = LilacTokens.muted,
        textAlign = TextAlign.Center,
    )
}

/**
 * Full-width 50 dp button with the theme's large shape for each step's main action.
 */
@Composable
private fun PrimaryButton(label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
        shape = MaterialTheme.shapes.large,
    ) { Text(label) }
}

/**
 * Single-line outlined field that sends every keystroke back through onValueChange; the caller
 * owns the text.
 */
@Composable
private fun WordField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}
