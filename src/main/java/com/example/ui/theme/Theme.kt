/*
 * Builds a dark and a light Material 3 color scheme from color constants defined elsewhere in this
 * package, and a composable wrapper that applies one of them, together with the package's
 * Typography, to its content.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not named here keep the defaults of darkColorScheme.
 */
private val DarkColorScheme = darkColorScheme(
    primary = EmeraldPrimary,
    onPrimary = BlueGradientTop,
    primaryContainer = EmeraldContainerDark,
    onPrimaryContainer = OnEmeraldContainerDark,
    secondary = CyanSecondary,
    onSecondary = BlueGradientTop,
    secondaryContainer = CyanContainerDark,
    onSecondaryContainer = OnCyanContainerDark,
    tertiary = AmberTertiary,
    tertiaryContainer = AmberContainerDark,
    background = DarkBackground,
    onBackground = TextPrimaryLight,
    surface = DarkSurface,
    onSurface = TextPrimaryLight,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = TextSecondaryMuted,
    surfaceContainerHigh = DarkSurfaceElevated
)

/**
 * Sets fewer roles than the dark scheme, so onSecondary, onTertiary and the secondary and tertiary
 * container roles keep the lightColorScheme defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = EmeraldPrimaryDark,
    onPrimary = Color.White,
    primaryContainer = LightSurfaceVariant,
    onPrimaryContainer = EmeraldContainerDark,
    secondary = CyanContainerDark,
    tertiary = AmberContainerDark,
    background = LightBackground,
    onBackground = BlueGradientTop,
    surface = LightSurface,
    onSurface = BlueGradientTop,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = BarBlueEnd
)

/**
 * darkTheme defaults to true and nothing here reads the system setting, so callers get the dark
 * scheme unless they pass false.
 */
@Composable
fun PowerZTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        typography = Typography,
        content = content
    )
}
