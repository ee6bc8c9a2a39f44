/*
 * Maps a list position to the content type of the item at that position, using the given function.
 */
package com.valrifen.jim.lunes.ui

class ItemContentTypeLookup(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
