/*
 * Shows the stored account. On sign-out it clears the account and token and finishes with
 * RESULT_OK, which the main model takes as a reason to stop the connection.
 */
package com.x9453.vpn.ui.setting

import android.os.Bundle
import com.x9453.vpn.data.PreferenceUtil
import com.x9453.vpn.qcdn.digihsvpn.R
import com.x9453.vpn.ui.base.BaseActivity
import kotlinx.android.synthetic.main.layout_setting.*

class SettingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_setting)

        val preferenceUtil = PreferenceUtil.getInstance(this)
        textAccount.text = preferenceUtil.account

        btnLogout.setOnClickListener {
            preferenceUtil.account = null
            preferenceUtil.token = null
            // Leaving by any other way keeps the default RESULT_CANCELED.
            setResult(RESULT_OK)
            finish()
        }
    }
}
