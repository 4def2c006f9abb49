/*
 * Maps a list index to its item's key via key.
 */
package com.example

class IndexedItemKey(
    private val key: ((Any?) -> Any),
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
