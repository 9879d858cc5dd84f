package app.lilac.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The bottom bar with one item per tab, in Tab's entry order. It only reports the pick; the caller
 * decides whether the tab actually changes.
 */
@Composable
fun LilacBottomNav(tab: Tab, onSelect: (Tab) -> Unit) {
    NavigationBar(containerColor = LilacTokens.surface) {
        for (t in Tab.entries) {
            val (label, icon) = when (t) {
                Tab.Chats -> "Chats" to Icons.Rounded.ChatBubbleOutline
                Tab.Connect -> "Connect" to Icons.Rounded.Link
                Tab.SignIn -> "Sign in" to Icons.Rounded.Lock
                Tab.Profile -> "Profile" to Icons.Rounded.Person
            }
            NavigationBarItem(
                selected = t == tab,
                onClick = { onSelect(t) },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label) },
            )
        }
    }
}
