/*
 * Loads two bundled font resources as font families and builds the app's Typography by copying
 * Material 3's default text styles with only the font family replaced.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.example.R

/**
 * Each family wraps one Font file with no weight given, so styles that ask for other weights are
 * matched or synthesized from that single file.
 */
val JetBrainsMonoFontFamily = FontFamily(Font(R.font.jetbrains_mono))
val SpaceGroteskFontFamily = FontFamily(Font(R.font.space_grotesk))

/**
 * Material's default sizes, with Space Grotesk for every style.
 */
val Typography = Typography().run {
    // Inside run the receiver is a default Typography, so each right-hand name reads that default
    // style, and copy keeps its size, weight and line height while changing only fontFamily.
    copy(
        displayLarge = displayLarge.copy(fontFamily = SpaceGroteskFontFamily),
        displayMedium = displayMedium.copy(fontFamily = SpaceGroteskFontFamily),
        displaySmall = displaySmall.copy(fontFamily = SpaceGroteskFontFamily),
        headlineLarge = headlineLarge.copy(fontFamily = SpaceGroteskFontFamily),
        headlineMedium = headlineMedium.copy(fontFamily = SpaceGroteskFontFamily),
        headlineSmall = headlineSmall.copy(fontFamily = SpaceGroteskFontFamily),
        titleLarge = titleLarge.copy(fontFamily = SpaceGroteskFontFamily),
        titleMedium = titleMedium.copy(fontFamily = SpaceGroteskFontFamily),
        titleSmall = titleSmall.copy(fontFamily = SpaceGroteskFontFamily),
        bodyLarge = bodyLarge.copy(fontFamily = SpaceGroteskFontFamily),
        bodyMedium = bodyMedium.copy(fontFamily = SpaceGroteskFontFamily),
        bodySmall = bodySmall.copy(fontFamily = SpaceGroteskFontFamily),
        labelLarge = labelLarge.copy(fontFamily = SpaceGroteskFontFamily),
        labelMedium = labelMedium.copy(fontFamily = SpaceGroteskFontFamily),
        labelSmall = labelSmall.copy(fontFamily = SpaceGroteskFontFamily)
    )
}
