/*
 * Stand-in for the VPN core, which no registry serves; its tunnel is a device. It moves the state as
 * a start or stop would, grants each connection a session of sessionMillis, broadcasts the connection
 * test and hands the core's events to its listener, where a run can raise them.
 */
package com.github.shadowsocks.bg

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

object BaseService {
    enum class State(val canStop: Boolean = false) {
        Connecting(true), Connected(true), Stopping, Stopped
    }

    interface Listener {
        fun stateChanged(state: State)
        fun onError(msg: String, code: Int)
        fun onTermination(msg: String)
        fun onAuthFail()
    }

    var sessionMillis = 60 * 60 * 1000L
    var state = State.Stopped
    var listener: Listener? = null
    private var connectedAt = 0L

    fun start(context: Context) {
        change(context, State.Connecting)
        Handler(Looper.getMainLooper()).post {
            connectedAt = SystemClock.elapsedRealtime()
            change(context, State.Connected)
        }
    }

    fun stop(context: Context) {
        change(context, State.Stopping)
        Handler(Looper.getMainLooper()).post { change(context, State.Stopped) }
    }

    fun connectedMillis() = SystemClock.elapsedRealtime() - connectedAt

    fun leftMillis() = sessionMillis - connectedMillis()

    private fun change(context: Context, newState: State) {
        state = newState
        listener?.stateChanged(newState)
        if (newState == State.Connected || newState == State.Stopped) {
            context.sendBroadcast(Intent("ACTION_VPN_TEST_STATUS")
                .putExtra("DATA_IS_CONNECTED", newState == State.Connected))
        }
    }
}
