package com.valrifen.jim.lunes.ui

/**
 * A key function that ignores its item and always returns null.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
