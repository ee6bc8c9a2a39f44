package com.valrifen.jim.lunes.ui

/**
 * Returns null for every item, so no item gets its own key.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
