/*
 * Shared Compose building blocks for the app's screens: a bordered card, pill-shaped labels, a
 * wordmark, letter avatars and a rename dialog. Avatars work in two steps: avatarColorFor turns a
 * seed string into one palette color and initialFor turns a label into one letter. Avatar draws a
 * circle from those, and OfficialAvatar either reuses Avatar or draws a rounded square, then may
 * overlay a check badge. Colors and shapes come from LilacTokens and MaterialTheme, so these
 * composables hold no state except the dialog's draft text.
 */
package app.lilac.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun LilacCard(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(20.dp),
    content: @Composable () -> Unit
) {
    // Depth comes from the 1dp border alone, since elevation is zero; padding applies inside the
    // card, and children are spaced 14dp apart.
    Card(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = LilacTokens.surface, contentColor = LilacTokens.ink),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, LilacTokens.line)
    ) {
        Column(
            modifier = Modifier.padding(padding),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            content()
        }
    }
}

@Composable
fun StatusPill(
    text: String,
    containerColor: Color = LilacTokens.accentSoft,
    contentColor: Color = LilacTokens.accentInk
) {
    // A 999dp radius is larger than any pill's half-height, so Compose clamps it and the ends come
    // out fully round whatever the text length.
    Box(
        modifier = Modifier
            .background(containerColor, RoundedCornerShape(999.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Text(text = text, style = MaterialTheme.typography.labelMedium, color = contentColor)
    }
}

@Composable
fun LilacWordmark() {
    Text(
        buildAnnotatedString {
            withStyle(SpanStyle(color = LilacTokens.brand)) { append("Lilac") }
        },
        style = MaterialTheme.typography.displaySmall
    )
}

// Avatar background colors; avatarColorFor picks one deterministically per seed.
private val AvatarPalette = listOf(
    Color(0xFF1F6FD6), Color(0xFF0F8A45), Color(0xFF6C4CE6),
    Color(0xFFE0496A), Color(0xFFE08A16), Color(0xFF0BB8A0)
)

/**
 * The same seed always gives the same color, so an account keeps its avatar color across screens.
 */
fun avatarColorFor(seed: String): Color {
    if (seed.isEmpty()) return AvatarPalette.first()
    var hash = 0
    // Masking with Int.MAX_VALUE clears the sign bit after each step, so the modulo below is never
    // negative. For example, "AB" gives 65*31+66 = 2081, and 2081 % 6 = 5 picks the last color.
    for (c in seed) hash = (hash * 31 + c.code) and Int.MAX_VALUE
    return AvatarPalette[hash % AvatarPalette.size]
}

/**
 * Leading spaces are skipped and the first character is upper-cased, so "  bob" gives "B"; an
 * empty or all-blank label gives "?".
 */
fun initialFor(label: String): String =
    label.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"

@Composable
fun Avatar(label: String, color: Color, size: Dp = 44.dp) {
    Box(
        modifier = Modifier.size(size).background(color, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = initialFor(label),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

// Official accounts get a rounded square instead of a circle; verified ones get a check badge in the corner.
@Composable
fun OfficialAvatar(label: String, color: Color, official: Boolean, verified: Boolean, size: Dp = 46.dp) {
    // BottomEnd alignment pins the badge, which is drawn second and so on top, to the avatar's
    // lower-right corner.
    Box(contentAlignment = Alignment.BottomEnd) {
        if (official) {
            Box(
                modifier = Modifier.size(size).background(color, RoundedCornerShape(size * 0.3f)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = initialFor(label),
                    color = Color.White,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        } else {
            Avatar(label, color, size)
        }
        if (verified) {
            // At 46dp the badge is about 19.3dp and its icon about 13.5dp. The 2dp surface-colored
            // ring separates the badge from the avatar beneath it.
            val badgeSize = size * 0.42f
            Box(
                modifier = Modifier
                    .size(badgeSize)
                    .background(VerifiedBlue, CircleShape)
                    .border(2.dp, LilacTokens.surface, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Rounded.Check,
                    contentDescription = "Verified account",
                    modifier = Modifier.size(badgeSize * 0.7f),
                    tint = Color.White
                )
            }
        }
    }
}

@Composable
fun RenameDialog(current: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // The draft is seeded from current only on first composition, so a later change to current
    // does not reset text already being edited.
    var draft by remember { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(draft) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Name this account") },
        text = {
            OutlinedTextField(
                value = draft,
                onValueChange = { if (it.length <= 24) draft = it },
                singleLine = true,
                placeholder = { Text("e.g. Dev") }
            )
        }
    )
}

// Fill color of the verified badge.
private val VerifiedBlue = Color(0xFF1F8FFF)

@Composable
fun OfficialTag(official: Boolean) {
    Box(
        modifier = Modifier
            .background(LilacTokens.brandSoft, RoundedCornerShape(999.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp)
    ) {
        Text(
            text = if (official) "Official" else "Business",
            style = MaterialTheme.typography.labelSmall,
            color = LilacTokens.brandInk,
            fontWeight = FontWeight.Bold
        )
    }
}
