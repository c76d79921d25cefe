/*
 * Declares the messages any screen can show: a snack bar, a toast and the auth-failure dialog.
 */
package com.x9453.vpn.ui.base

interface IBaseView {
    fun showSnackBar(msg: String)
    fun showToast(msg: String)
    fun showAuthFailDialog()
}
