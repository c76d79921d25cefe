package com.x9453.vpn.ui.base

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import com.x9453.vpn.qcdn.digihsvpn.R

open class BaseActivity : Activity(), IBaseView {
    // There is no Material library here, so the snack bar is a long toast.
    override fun showSnackBar(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    override fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showAuthFailDialog() {
        AlertDialog.Builder(this)
            .setMessage(R.string.auth_fail)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
