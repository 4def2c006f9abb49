/*
 * Sort direction choices, each carrying a label for display.
 */
package com.example

enum class SortOrder(val label: String) {
    ASCENDING("Ascending"),
    DESCENDING("Descending")
}
