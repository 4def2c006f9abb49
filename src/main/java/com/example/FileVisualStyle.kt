package com.example

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Defines the visual identity of a file category.
 */
data class FileVisualStyle(
    val color: Color,
    val icon: ImageVector,
    val badge: String?
)
