/*
 * Holds a user account, whose displayName defaults to the username.
 */
package com.valrifen.jim.lunes.data

data class Account(val id: String, val username: String, val displayName: String = username)
