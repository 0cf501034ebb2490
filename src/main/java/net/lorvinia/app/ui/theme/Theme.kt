/*
 * Applies the Inti tokens as a Material 3 dark color scheme around the given content, so Material
 * components inside it take their colors from those tokens.
 */
package net.lorvinia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

@Composable
fun IntiTheme(content: @Composable () -> Unit) {
    // Color roles not passed here keep the library's dark defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Inti.accent,
            onPrimary = Inti.bg,
            background = Inti.bg,
            onBackground = Inti.text,
            surface = Inti.card,
            onSurface = Inti.text,
            surfaceVariant = Inti.elevated,
            onSurfaceVariant = Inti.textSecondary,
            error = Inti.danger,
            outline = Inti.border,
        ),
        content = content,
    )
}
