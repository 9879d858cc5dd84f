package app.lilac.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import app.lilac.core.Identity
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.Shadows.shadowOf

/** Driving the app as its user does: launch, tabs, fields, buttons, what the screen says. */

val context: Context get() = ApplicationProvider.getApplicationContext()

/**
 * The rule for MainActivity's screens. Its coroutines are queued and run on the test thread, as the app's run on
 * the main thread; by default one that comes back from the network runs on in that worker, and a recomposition it
 * starts there throws, so the screen stops changing (a failed send's status never shows).
 */
@OptIn(ExperimentalTestApi::class)
fun composeRule(): ComposeTestRule {
    val dispatcher = StandardTestDispatcher()
    // Each wait for idle runs what is queued, as the main looper would.
    val queued = object : IdlingResource {
        override fun getName() = "queued coroutines"
        override fun isIdleNow() = true.also { dispatcher.scheduler.runCurrent() }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }
    IdlingRegistry.getInstance().run { unregister(*resources.toTypedArray()); register(queued) }
    return createEmptyComposeRule(dispatcher)
}

/**
 * Launches MainActivity, waits for the Chats list (or a chat a link opened), closes the first-run phrase sheet
 * when asked to, runs [block], and lets Compose settle before and after the activity closes: work still on
 * its way when Robolectric clears the loopers would stall every test after it.
 */
fun ComposeTestRule.launchApp(
    intent: Intent? = null,
    later: Boolean = true,
    block: (ActivityScenario<MainActivity>) -> Unit,
) = ActivityScenario.launch<MainActivity>(intent ?: Intent(context, MainActivity::class.java)).use { scenario ->
    waitForText("Northwind Cloud", "Write a message")
    // The README's start command sets lilac.show to see what the first screen holds.
    if (System.getProperty("lilac.show") != null) println("MainActivity shows: " + screenTexts())
    if (later && has("Maybe later")) click("Maybe later")
    block(scenario)
    waitForIdle()
}.also {
    // The closed window's recomposer finishes shutting down on the main looper.
    waitForIdle()
}

/** A user who saved the recovery phrase before, so the Connect tab opens at once. */
fun phraseSavedEarlier() = prefs().edit().putString("lilac_phrase_saved_v1", "1").commit()

fun prefs() = context.getSharedPreferences("lilac", Context.MODE_PRIVATE)

fun ComposeTestRule.has(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitForText(vararg texts: String, timeoutMs: Long = 20_000) = try {
    waitUntil(timeoutMs) { texts.any { has(it) } }
} catch (e: ComposeTimeoutException) {
    throw AssertionError("${texts.toList()} not shown; the screen holds: " + screenTexts())
}

fun ComposeTestRule.screenTexts() = onAllNodesWithText("", substring = true)
    .fetchSemanticsNodes().joinToString(" | ") { it.config[SemanticsProperties.Text].joinToString() }

private val isTab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

private fun ComposeTestRule.shown(matcher: SemanticsMatcher): SemanticsNodeInteraction {
    waitUntil(10_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    return onNode(matcher).apply { runCatching { performScrollTo() } }
}

fun ComposeTestRule.click(text: String) = shown(hasText(text) and !isTab).performSemanticsAction(SemanticsActions.OnClick)

fun ComposeTestRule.toggle() = shown(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)

fun ComposeTestRule.tab(name: String) = onNode(hasText(name) and isTab).performSemanticsAction(SemanticsActions.OnClick)

/** A filter chip with its count. */
fun ComposeTestRule.chip(name: String, count: Int) = onNode(hasText(name) and hasText("$count"))

/** Replaces the text of the field labelled, or holding, [label]. */
fun ComposeTestRule.type(label: String, text: String) =
    shown(hasSetTextAction() and hasText(label)).performTextReplacement(text)

/** Taps the icon button described as [description]. */
fun ComposeTestRule.icon(description: String) =
    onNodeWithContentDescription(description).performSemanticsAction(SemanticsActions.OnClick)

fun clipboard(): String =
    (context.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()

/** The text the app last handed to a share sheet. */
fun sharedText(): String {
    val chooser = shadowOf(context as android.app.Application).nextStartedActivity
    @Suppress("DEPRECATION")
    return (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!).getStringExtra(Intent.EXTRA_TEXT)!!
}

/** The Lilac ID the Sign-in tab copies. */
fun ComposeTestRule.lilacId(): String {
    tab("Sign in")
    click("Copy ID")
    return clipboard()
}

/** The Lilac ID the app gives [identity]. */
fun ActivityScenario<MainActivity>.lilacIdOf(identity: Identity): String {
    var id = ""
    onActivity { id = it.computeLilacId(identity) }
    return id
}
