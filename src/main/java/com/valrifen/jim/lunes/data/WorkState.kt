package com.valrifen.jim.lunes.data

/**
 * Progress of the connection, a page load or a chat turn.
 */
enum class WorkState { Idle, Connecting, Working, Waiting, Done, Complete, Failed }
