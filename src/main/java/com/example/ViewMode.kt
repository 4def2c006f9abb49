/*
 * Two layout choices for showing files: a list or a grid.
 */
package com.example

enum class ViewMode {
    LIST,
    GRID
}
