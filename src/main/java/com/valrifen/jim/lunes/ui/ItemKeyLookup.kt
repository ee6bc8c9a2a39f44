/*
 * Maps a list position to its item's key. An index outside the list throws.
 */
package com.valrifen.jim.lunes.ui

class ItemKeyLookup(private val key: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
