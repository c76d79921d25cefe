/*
 * Main-screen operations for VPN consent, elapsed and remaining time, a pay prompt and showing the
 * core state with its node.
 */
package com.x9453.vpn.ui.main

import com.github.shadowsocks.bg.BaseService
import com.x9453.vpn.data.dto.NodeData
import com.x9453.vpn.ui.base.IBaseView

interface IMainView : IBaseView {
    fun requestVPNPermission()
    fun setConnectTime(connectTime: String?, leftTime: String?)
    fun showPayDialog()
    fun updateState(state: BaseService.State, nodeData: NodeData?)
}
