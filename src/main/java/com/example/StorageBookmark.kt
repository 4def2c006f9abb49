/*
 * Immutable record of a labelled storage location with a path and badge text.
 */
package com.example

data class StorageBookmark(
    val label: String,
    val path: String,
    val badge: String
)
