/*
 * Turns byte counts and epoch-millisecond timestamps into display strings, with fixed placeholders
 * for zero or negative input.
 */
package com.example

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow

fun formatBytes(bytes: Long): String {
    if (bytes <= 0) return "0 B"
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    // This is the base-1024 exponent, capped at TB. For example, 1536 gives 1.06, truncated to 1,
    // which yields "1.50 KB".
    val digitGroups = (log10(bytes.toDouble()) / log10(1024.0))
        .toInt()
        .coerceIn(0, units.lastIndex)
    val value = bytes / 1024.0.pow(digitGroups)
    return if (digitGroups == 0) "$bytes B" else String.format(Locale.US, "%.2f %s", value, units[digitGroups])
}

fun formatTimestamp(millis: Long): String {
    if (millis <= 0L) return "—"
    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    return sdf.format(Date(millis))
}
