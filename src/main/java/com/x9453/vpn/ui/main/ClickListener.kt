/*
 * Wraps each main-screen action in a View.OnClickListener that runs a fixed lambda. Connect and
 * change location call the activity's presenter. Setup and pay start screens whose results come
 * back under their request codes.
 */
package com.x9453.vpn.ui.main

import android.content.Intent
import android.view.View
import com.x9453.vpn.ui.plan.PayPlanActivity
import com.x9453.vpn.ui.setting.SettingActivity

sealed class ClickListener(private val click: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) = click()

    /**
     * The cast throws at click time if mainPresenter is not a MainPresenter.
     */
    class CONNECT(activity: MainActivity) :
        ClickListener({ (activity.mainPresenter as MainPresenter).onConnectClick() })

    class CHANGE_LOCATION(activity: MainActivity) :
        ClickListener({ (activity.mainPresenter as MainPresenter).onChangeLocationClick() })

    class SETUP(activity: MainActivity) : ClickListener({
        activity.startActivityForResult(Intent(activity, SettingActivity::class.java), RC_SETTINGS_EVENT)
    })

    /**
     * Open so that a subclass inherits this lambda unchanged.
     */
    open class PAY(activity: MainActivity) : ClickListener({
        activity.startActivityForResult(Intent(activity, PayPlanActivity::class.java), RC_PAY_EVENT)
    })

    // The promotion leads to the same plans as the buy button.
    class PROMOTION(activity: MainActivity) : PAY(activity)
}
