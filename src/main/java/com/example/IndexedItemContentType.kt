/*
 * Maps a list index to its item's content type via contentType.
 */
package com.example

class IndexedItemContentType(
    private val contentType: ((Any?) -> Any?),
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
