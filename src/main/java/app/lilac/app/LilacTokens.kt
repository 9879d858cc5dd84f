package app.lilac.app

import androidx.compose.ui.graphics.Color

/**
 * Colour tokens shared by the app's screens.
 */
object LilacTokens {
    // Brand
    val Brand = Color(0xFF6C4CE6)
    /**
     * Every token is 0xAARRGGBB with alpha FF, so all colours are fully opaque.
     */
    val BrandInk = Color(0xFF4F31C2)
    val BrandSoft = Color(0xFFEFEAFF)
    val BrandSofter = Color(0xFFF6F3FF)
    val Accent = Color(0xFF0BB8A0)
    val AccentSoft = Color(0xFFE0F6F2)
    val AccentInk = Color(0xFF07866F)

    // Surfaces
    val Canvas = Color(0xFFEEF1F6)
    val Surface = Color(0xFFFFFFFF)
    val Surface2 = Color(0xFFF7F8FB)
    val Surface3 = Color(0xFFF0F2F7)

    // Ink
    val Ink = Color(0xFF0E1525)
    val Ink2 = Color(0xFF3A4759)
    /**
     * The invite screen uses this for its subtitle and waiting message.
     */
    val Muted = Color(0xFF6A7585)
    val Faint = Color(0xFF97A1B0)
    val Line = Color(0xFFE7EAF1)

    // Status
    val Green = Color(0xFF18A957)
    val GreenSoft = Color(0xFFE6F6EC)
    /**
     * The invite screen uses this for error text.
     */
    val Rose = Color(0xFFE0496A)
    val RoseSoft = Color(0xFFFBE9EE)
}
