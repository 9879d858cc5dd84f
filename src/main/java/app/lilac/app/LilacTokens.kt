/*
 * Holds the app's colour palette in a single object so every screen reads the same values; the
 * invite screen uses ink, muted and rose.
 */
package app.lilac.app

import androidx.compose.ui.graphics.Color

/**
 * Colour tokens shared by the app's screens.
 */
object LilacTokens {
    // Brand
    val brand = Color(0xFF6C4CE6)
    /**
     * Each literal is 0xAARRGGBB, and the leading FF makes every token fully opaque.
     */
    val brandInk = Color(0xFF4F31C2)
    val brandSoft = Color(0xFFEFEAFF)
    val brandSofter = Color(0xFFF6F3FF)
    val accent = Color(0xFF0BB8A0)
    val accentSoft = Color(0xFFE0F6F2)
    val accentInk = Color(0xFF07866F)

    // Surfaces
    val canvas = Color(0xFFEEF1F6)
    val surface = Color(0xFFFFFFFF)
    val surface2 = Color(0xFFF7F8FB)
    val surface3 = Color(0xFFF0F2F7)

    // Ink
    val ink = Color(0xFF0E1525)
    val ink2 = Color(0xFF3A4759)
    val muted = Color(0xFF6A7585)
    val faint = Color(0xFF97A1B0)
    val line = Color(0xFFE7EAF1)

    // Status
    val green = Color(0xFF18A957)
    val greenSoft = Color(0xFFE6F6EC)
    val rose = Color(0xFFE0496A)
    val roseSoft = Color(0xFFFBE9EE)
}
