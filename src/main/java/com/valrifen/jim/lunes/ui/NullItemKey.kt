package com.valrifen.jim.lunes.ui

// Default content type for list items: none.
/**
 * Returns null for every item, so no item gets its own key.
 */
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every item gets the same null value.
     */
    override fun invoke(item: Any?): Any? = null
}
