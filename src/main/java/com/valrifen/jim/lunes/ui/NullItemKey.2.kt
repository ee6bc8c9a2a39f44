package com.valrifen.jim.lunes.ui

// Default content type for list items: none.
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every item gets the same null value.
     */
    override fun invoke(it: Any?): Any? {
        return null
    }
}
