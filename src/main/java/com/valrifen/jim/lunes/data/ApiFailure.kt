/*
 * An IOException that also carries a numeric status beside its message.
 */
package com.valrifen.jim.lunes.data

import java.io.IOException

class ApiFailure(val status: Int, override val message: String) : IOException(message)
