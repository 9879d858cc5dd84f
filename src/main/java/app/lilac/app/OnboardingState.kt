/*
 * Onboarding is either idle or active, with words and a connect-afterwards flag.
 */
package app.lilac.app

sealed interface OnboardingState {
    data object Idle : OnboardingState
    data class Active(val words: List<String>, val thenConnect: Boolean) : OnboardingState
}
