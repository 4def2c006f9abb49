/*
 * Defines the app's fixed palette as opaque ARGB colours, then builds gradient brushes from them
 * for backgrounds, top bars, cards, borders, badges and dividers. Several brushes reuse the named
 * colours, some with reduced alpha, so changing a base colour also changes every brush built from
 * it. Separate groups serve dark surfaces, light surfaces and per-file-type icon tints.
 */
package com.example.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Primary brand colours
val EmeraldPrimary = Color(0xFF38BDF8)
val EmeraldHeaderBright = Color(0xFF7DD3FC)
val EmeraldSecondary = Color(0xFF818CF8)
val EmeraldPrimaryDark = Color(0xFF0284C7)
val EmeraldContainerDark = Color(0xFF1E3A8A)
val OnEmeraldContainerDark = Color(0xFFF0F9FF)

val CyanSecondary = Color(0xFF22D3EE)
val CyanContainerDark = Color(0xFF164E63)
val OnCyanContainerDark = Color(0xFFECFEFF)

val AmberTertiary = Color(0xFFFBBF24)
val AmberContainerDark = Color(0xFF452B09)

// Blue feature gradients
val BlueGradientTop = Color(0xFF091122)
val BlueGradientMiddle = Color(0xFF10213F)
val BlueGradientBottom = Color(0xFF17315A)
val CardBlueStart = Color(0xFF162B4E)
val CardBlueMiddle = Color(0xFF1B3560)
val CardBlueEnd = Color(0xFF1F3D6E)
val BarBlueStart = Color(0xFF0B162C)
val BarBlueMiddle = Color(0xFF122444)
val BarBlueEnd = Color(0xFF19325C)

/**
 * Linear gradients end at a fixed pixel offset rather than at the drawn size; here the colours run
 * diagonally from the top-left to (900, 2200), and past that point the last colour holds under the
 * default clamp tiling.
 */
val MainBlueGradientBrush = Brush.linearGradient(
    colors = listOf(BlueGradientTop, BlueGradientMiddle, BlueGradientBottom),
    start = Offset.Zero,
    end = Offset(900f, 2200f)
)

/**
 * With no start or end x given, horizontalGradient spans the full width of whatever it fills, so
 * the bar colours stretch with the bar.
 */
val TopBarBlueGradientBrush = Brush.horizontalGradient(
    colors = listOf(BarBlueStart, BarBlueMiddle, BarBlueEnd)
)

/**
 * The short, wide end offset (800, 260) makes the card gradient run mostly left to right with a
 * slight downward slope.
 */
val CardBlueGradientBrush = Brush.linearGradient(
    colors = listOf(CardBlueStart, CardBlueMiddle, CardBlueEnd),
    start = Offset.Zero,
    end = Offset(800f, 260f)
)

val SelectedCardBlueGradientBrush = Brush.horizontalGradient(
    colors = listOf(Color(0xFF1D4ED8), Color(0xFF0284C7), Color(0xFF0EA5E9))
)

/**
 * Alpha falls from 0.28 to 0.08 across the stops, so the border is most visible at its left edge.
 */
val CardBorderGradientBrush = Brush.horizontalGradient(
    colors = listOf(
        EmeraldPrimary.copy(alpha = 0.28f),
        EmeraldSecondary.copy(alpha = 0.14f),
        Color.White.copy(alpha = 0.08f)
    )
)

val SelectedCardBorderGradientBrush = Brush.horizontalGradient(
    colors = listOf(Color(0xFF7DD3FC), Color(0xFF38BDF8), Color(0xFF818CF8))
)

val HeaderBadgeGradientBrush = Brush.horizontalGradient(
    colors = listOf(Color(0xFF0EA5E9), Color(0xFF6366F1))
)

/**
 * Alpha of 0.05 at both ends and 0.38 in the middle makes the divider fade out toward its edges.
 */
val DividerGlowBrush = Brush.horizontalGradient(
    colors = listOf(
        EmeraldPrimary.copy(alpha = 0.05f),
        EmeraldPrimary.copy(alpha = 0.38f),
        EmeraldSecondary.copy(alpha = 0.38f),
        EmeraldSecondary.copy(alpha = 0.05f)
    )
)

// Dark Theme Surfaces
val DarkBackground = Color(0xFF0B1528)
val DarkSurface = Color(0xFF142747)
val DarkSurfaceVariant = Color(0xFF1D3660)
val DarkSurfaceElevated = Color(0xFF244273)
val TextPrimaryLight = Color(0xFFF8FAFC)
val TextSecondaryMuted = Color(0xFFA5C4E8)

// Light Theme Surfaces
val LightBackground = Color(0xFFF0F7FF)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFE0F2FE)

// File Extension Colours
val FolderYellow = Color(0xFFFBBF24)
val ArchiveZipBlue = Color(0xFF38BDF8)
val Archive7zBlack = Color(0xFF818CF8)
val ArchiveRarPurple = Color(0xFFC084FC)
val ArchiveTarOrange = Color(0xFFFB923C)
val ArchiveIsoGray = Color(0xFF94A3B8)

val FileApkGreen = Color(0xFF34D399)
val FilePdfRed = Color(0xFFFB7185)
val FileImagePink = Color(0xFFF472B6)
val FileAudioViolet = Color(0xFFA78BFA)
val FileVideoRose = Color(0xFFF43F5E)
val FileCodeCyan = Color(0xFF22D3EE)
val FileDocIndigo = Color(0xFF60A5FA)
val FileDefaultSlate = Color(0xFF93C5FD)
