/*
 * Builds a light Material 3 color scheme from LilacTokens and a set of rounded corner shapes, and
 * LilacTheme passes both to MaterialTheme, so composables inside content read them through
 * MaterialTheme.colorScheme and MaterialTheme.shapes.
 */
package app.lilac.app

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Roles not set here keep the lightColorScheme defaults; onErrorContainer reuses the rose error
 * color, and both outline roles share the line token.
 */
private val LilacColorScheme: ColorScheme = lightColorScheme(
    primary = LilacTokens.brand,
    onPrimary = Color.White,
    primaryContainer = LilacTokens.brandSoft,
    onPrimaryContainer = LilacTokens.brandInk,
    secondary = LilacTokens.accent,
    onSecondary = Color.White,
    secondaryContainer = LilacTokens.accentSoft,
    onSecondaryContainer = LilacTokens.accentInk,
    background = LilacTokens.canvas,
    onBackground = LilacTokens.ink,
    surface = LilacTokens.surface,
    onSurface = LilacTokens.ink,
    surfaceVariant = LilacTokens.surface3,
    onSurfaceVariant = LilacTokens.muted,
    error = LilacTokens.rose,
    onError = Color.White,
    errorContainer = LilacTokens.roseSoft,
    onErrorContainer = LilacTokens.rose,
    outline = LilacTokens.line,
    outlineVariant = LilacTokens.line,
)

/**
 * Corner radii grow with component size, from 8 dp for extraSmall up to 30 dp for extraLarge.
 */
private val LilacShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(30.dp),
)

@Composable
fun LilacTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LilacColorScheme,
        shapes = LilacShapes,
        content = content,
    )
}
