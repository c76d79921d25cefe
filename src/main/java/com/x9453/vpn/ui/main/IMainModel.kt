/*
 * Model contract for the main screen, with callbacks for events the VPN core reports.
 */
package com.x9453.vpn.ui.main

interface IMainModel {
    fun onViewDestroy()

    interface VPNCoreEvent {
        fun onError(msg: String, code: Int)
        fun onTermination(msg: String)
        fun onTimeOut()
        fun onAuthFail()
    }
}
