package net.lorvinia.app.ui.theme

import androidx.compose.ui.graphics.Color

/** The "Inti" design tokens. All colors are ARGB. */
object Inti {
    // ── Dark (default) ──
    val bg: Color = Color(0xFF0F1923)
    /**
     * Surfaces lighten in order bg, card, elevated, hover, so each layer reads above the one
     * beneath it.
     */
    val card: Color = Color(0xFF1A2535)
    val elevated: Color = Color(0xFF1F2D3D)
    val hover: Color = Color(0xFF253545)

    /**
     * Text tones dim from text to textMuted, which sits closest to the surface colors.
     */
    val text: Color = Color(0xFFE8ECF1)
    val textSecondary: Color = Color(0xFF6B7D91)
    val textMuted: Color = Color(0xFF3D4F61)

    val border: Color = Color(0x14FFFFFF)  // ~rgba(255,255,255,0.08)

    // In the dark theme, the "accent" is the primary white action color.
    val accent: Color = Color(0xFFFFFFFF)
    val accentDark: Color = Color(0xFFA0B4C8)

    val green: Color = Color(0xFF4ADE80)
    val danger: Color = Color(0xFFE05252)
    val warning: Color = Color(0xFFE0A030)
    val link: Color = Color(0xFF7EB8E0)
}
