/*
 * Tries to buy a plan as soon as it is created and finishes at once. On success it returns
 * RESULT_OK; otherwise it shows an unpaid toast.
 */
package com.x9453.vpn.ui.plan

import android.os.Bundle
import com.x9453.vpn.billing.Billing
import com.x9453.vpn.qcdn.digihsvpn.R
import com.x9453.vpn.ui.base.BaseActivity

class PayPlanActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Billing.buyPlan()) {
            setResult(RESULT_OK)
        } else {
            showToast(getString(R.string.unpaid))
        }
        finish()
    }
}
