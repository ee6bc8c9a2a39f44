/*
 * Adapts an item-based contentType function to an index-based one over items.
 */
package com.valrifen.jim.lunes.ui

class PluginMarketItemType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
