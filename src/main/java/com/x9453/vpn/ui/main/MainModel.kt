/*
 * Keeps the main screen's node choice and follows the VPN core. Between onViewStart and onViewStop
 * it is the core's listener. Each state change redraws the screen and, once the core is Connected,
 * starts a once-a-second timer on the main thread. The timer shows elapsed and remaining session
 * time and stops the core when no time is left. Core errors, terminations and auth failures pass
 * to the VPNCoreEvent given to setCoreEvent, and the handle methods act on the results of the
 * consent, pay and settings screens.
 */
package com.x9453.vpn.ui.main

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.bg.BaseService
import com.x9453.vpn.data.PreferenceUtil
import com.x9453.vpn.data.dto.NodeData
import com.x9453.vpn.qcdn.digihsvpn.R

class MainModel(private val activity: MainActivity) : IMainModel, BaseService.Listener {
    /**
     * Null until setCoreEvent runs, so any event arriving before that is dropped.
     */
    private var coreEvent: IMainModel.VPNCoreEvent? = null
    /**
     * Null until init runs; changeLocation replaces it but does not store it.
     */
    private var nodeData: NodeData? = null
    /**
     * Bound to the main looper, so the ticker and its screen updates run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Runs every second while connected; when the session's time is up the core times out.
    private val ticker = object : Runnable {
        override fun run() {
            val leftMillis = BaseService.leftMillis()
            // With zero or less left, the core event is told first, then the core is stopped, and
            // the ticker is not posted again.
            if (leftMillis <= 0) {
                coreEvent?.onTimeOut()
                BaseService.stop(activity)
                return
            }
            // For example, a tick 2000 ms into a one-hour session shows 00:00:02 elapsed and
            // 00:59:58 left.
            activity.setConnectTime(format(BaseService.connectedMillis()), format(leftMillis))
            // The ticker reposts itself about one second later; only stateChanged and
            // onViewDestroy remove it.
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * init and changeLocation pick node names from this array, and init reads index 0, so the
     * array must not be empty.
     */
    private val locations: Array<String> = activity.resources.getStringArray(R.array.node_locations)

    // The node of the last connection while it is still in the list, else the first node.
    fun init() {
        val location = PreferenceUtil.getInstance(activity).getLocation()
        nodeData = NodeData(location?.takeIf { it in locations } ?: locations[0])
        // Pushes the current core state so the screen matches the core at once.
        stateChanged(BaseService.state)
    }

    fun connectVPN() {
        // A tap in Connecting or Connected stops the core. In Stopping or Stopped it asks for VPN
        // consent, whose result comes back through handleConnectActivityResult.
        if (BaseService.state.canStop) {
            BaseService.stop(activity)
        } else {
            activity.requestVPNPermission()
        }
    }

    fun changeLocation() {
        AlertDialog.Builder(activity)
            .setItems(locations) { _, which -> nodeData = NodeData(locations[which]) }
            .show()
    }

    fun handleConnectActivityResult(resultCode: Int) {
        // Only granted consent starts the core; a cancel leaves it as it was.
        if (resultCode == Activity.RESULT_OK) {
            BaseService.start(activity)
        }
    }

    fun handlePayActivityResult() {
        // Rereads the stored location and redraws for the current state, whatever the pay result
        // was.
        init()
    }

    // RESULT_OK means the account signed out, so its connection stops.
    fun handleSettingActivityResult(resultCode: Int) {
        // The canStop check skips the stop when the core is already stopping or stopped.
        if (resultCode == Activity.RESULT_OK && BaseService.state.canStop) {
            BaseService.stop(activity)
        }
    }

    fun onViewResume() {
        stateChanged(BaseService.state)
    }

    fun onViewStart() {
        // Core events reach the model only between this call and onViewStop; onViewResume rereads
        // the state to catch changes made in between.
        BaseService.listener = this
    }

    fun onViewStop() {
        BaseService.listener = null
    }

    override fun onViewDestroy() {
        // Cancels any pending tick so nothing is posted to a destroyed activity.
        handler.removeCallbacks(ticker)
    }

    fun setCoreEvent(coreEvent: IMainModel.VPNCoreEvent) {
        this.coreEvent = coreEvent
    }

    fun getNodeData() = nodeData

    override fun stateChanged(state: BaseService.State) {
        // Removing the pending tick first keeps a single tick chain, even if Connected is reported
        // twice.
        handler.removeCallbacks(ticker)
        activity.updateState(state, nodeData)
        if (state == BaseService.State.Connected) {
            // Runs the first tick at once instead of one second later.
            ticker.run()
        }
    }

    /**
     * Core callbacks pass through unchanged; with no coreEvent set they are dropped.
     */
    override fun onError(msg: String, code: Int) {
        coreEvent?.onError(msg, code)
    }

    override fun onTermination(msg: String) {
        coreEvent?.onTermination(msg)
    }

    override fun onAuthFail() {
        coreEvent?.onAuthFail()
    }

    private fun format(millis: Long): String {
        // Works in whole seconds, truncated. For example, 3725999 ms is 3725 s, shown as 01:02:05.
        // Hours do not wrap at 24.
        val seconds = millis / 1000
        return "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    }
}
