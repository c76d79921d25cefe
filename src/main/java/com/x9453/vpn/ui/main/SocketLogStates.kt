/*
 * Kinds of connection-log rows; the log stores each kind by its name.
 */
package com.x9453.vpn.ui.main

enum class SocketLogStates {
    CONNECTION_CLOSE, CONNECTION_FAILED, CONNECTION_TERMINATION
}
