/*
 * A content-type function that returns null for every item.
 */
package com.valrifen.jim.lunes.ui

object SearchNoContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
