/*
 * Steps a web sign-in through idle, confirm, working and end states; Confirm and Done carry a site
 * string.
 */
package app.lilac.app

/** Web sign-in flow state. */
sealed interface WebSignInState {
    data object Idle : WebSignInState
    data class Confirm(val site: String) : WebSignInState
    data object Working : WebSignInState
    data class Done(val site: String) : WebSignInState
    data class Failed(val reason: String) : WebSignInState
}
