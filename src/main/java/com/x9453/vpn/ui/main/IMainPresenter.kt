/*
 * Lifecycle hooks the main screen forwards to its presenter.
 */
package com.x9453.vpn.ui.main

interface IMainPresenter {
    fun onViewCreate()
    fun onViewDestroy()
    fun onViewResume()
}
