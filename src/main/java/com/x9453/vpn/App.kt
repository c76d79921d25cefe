/*
 * Starts offline analytics when the process starts and, on request, announces a billed purchase to
 * RxBus subscribers.
 */
package com.x9453.vpn

import android.app.Application
import com.amplitude.api.Amplitude
import com.x9453.vpn.billing.Billing
import com.x9453.vpn.qcdn.digihsvpn.R
import com.x9453.vpn.utils.RxBus

class App : Application() {
    override fun onCreate() {
        super.onCreate()

        // Offline: events stay on the device.
        Amplitude.getInstance().initialize(this, getString(R.string.amplitude_api_key)).setOffline(true)
    }

    fun queryPurchasesAsync() {
        if (Billing.hasPurchase()) {
            // RxBus drops this post unless some listener has already registered this tag.
            RxBus.getInstance().post("com.x9453.vpn.qcdn.digihsvpn_iab", "1")
        }
    }
}
