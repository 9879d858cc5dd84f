package app.lilac.app

import androidx.compose.runtime.Composable

/** Bottom navigation.
 *  Picking the Connect tab while a recovery phrase exists but hasn't been saved
 *  reopens the onboarding flow on the phrase instead of switching tabs. */
class BottomNavContent(private val activity: MainActivity) {

    @Composable
    fun Content() {
        LilacBottomNav(
            activity.tab.value,
            { tab: Tab ->
                if (tab == Tab.Connect && activity.hasPhrase.value && !activity.phraseSaved.value) {
                    // The tab stays unchanged here, so Connect isn't selected until the phrase is
                    // saved.
                    activity.onboardState.value =
                        OnboardingState.Active(activity.recoveryWords.value, true)
                } else {
                    activity.tab.value = tab
                    // Leaving Chats clears the open conversation, so Chats reopens with none open.
                    if (tab != Tab.Chats) activity.openConvId.value = null
                }
            },
        )
    }
}
