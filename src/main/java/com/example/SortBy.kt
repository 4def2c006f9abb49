/*
 * Fields a file listing can be sorted by, with display labels.
 */
package com.example

enum class SortBy(val label: String) {
    NAME("Name"),
    DATE("Date"),
    SIZE("Size"),
    TYPE("Type")
}
