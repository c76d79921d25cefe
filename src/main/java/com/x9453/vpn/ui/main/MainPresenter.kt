/*
 * Mediates between the main view and MainModel, forwarding most view actions to the model after
 * casting it to MainModel. In onViewCreate it installs a VPNCoreEvent callback that turns model
 * errors, terminations, timeouts and auth failures into socket log entries and view dialogs. A
 * broadcast receiver for "ACTION_VPN_TEST_STATUS" tracks the latest connection test result and
 * logs whenever it changes. Each log call updates socketStatus and records the account, the
 * device's first non-loopback IPv4 address and the node data.
 */
package com.x9453.vpn.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import com.x9453.vpn.data.PreferenceUtil
import com.x9453.vpn.data.dto.NodeData
import com.x9453.vpn.utils.RxBus
import com.x9453.vpn.utils.SocketLogHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Calendar
import java.util.Enumeration

private const val FLAVOR = "DIGI_HSVPN"

class MainPresenter(private val mainView: IMainView, private val mainModel: IMainModel,
                    internal val context: Context) : IMainPresenter {
    private val socketLogHelper = SocketLogHelper(context)
    /**
     * Null until a test broadcast or a termination sets it, so the first broadcast after
     * construction compares unequal and is logged.
     */
    var isConnectTestSuccess: Boolean? = null
    /**
     * The last state passed to sendSocketLog; the receiver reuses it when it logs a change in the
     * test result.
     */
    var socketStatus = SocketLogStates.CONNECTION_CLOSE
        private set

    fun handleConnectActivityResult(resultCode: Int) {
        (mainModel as MainModel).handleConnectActivityResult(resultCode)
    }

    fun handlePayActivityResult() {
        (mainModel as MainModel).handlePayActivityResult()
    }

    fun handleSettingActivityResult(resultCode: Int) {
        (mainModel as MainModel).handleSettingActivityResult(resultCode)
    }

    fun init() {
        (mainModel as MainModel).init()
    }

    fun onChangeLocationClick() {
        (mainModel as MainModel).changeLocation()
    }

    fun onConnectClick() {
        (mainModel as MainModel).connectVPN()
    }

    override fun onViewCreate() {
        (mainModel as MainModel).setCoreEvent(object: IMainModel.VPNCoreEvent {
            // Appends the code to the message, so msg "timeout" with code 5 is logged as "timeout
            // code:5".
            override fun onError(msg: String, code: Int) {
                sendSocketLog(this@MainPresenter, "$msg code:$code", mainModel.getNodeData(),
                    SocketLogStates.CONNECTION_FAILED)

                mainView.showSnackBar(msg)
            }

            override fun onTermination(msg: String) {
                // Marks the test as failed before logging, so the entry carries false and a later
                // true broadcast counts as a change.
                isConnectTestSuccess = false

                sendSocketLog(this@MainPresenter, msg, mainModel.getNodeData(),
                    SocketLogStates.CONNECTION_TERMINATION)
            }

            override fun onTimeOut() {
                // A timeout only asks the view for the pay dialog and writes no log entry.
                mainView.showPayDialog()
            }

            override fun onAuthFail() {
                sendSocketLog(this@MainPresenter, "auth fail",
                    mainModel.getNodeData(), SocketLogStates.CONNECTION_FAILED)

                mainView.showAuthFailDialog()
            }
        })

        // Paired with the unregister call in onViewDestroy; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        context.registerReceiver(receiver, IntentFilter("ACTION_VPN_TEST_STATUS"))
    }

    override fun onViewDestroy() {
        context.unregisterReceiver(receiver)
        mainModel.onViewDestroy()
    }

    override fun onViewResume() {
        // The model's resume step runs only when a token is stored, while the log helper resumes
        // either way.
        if (!TextUtils.isEmpty(PreferenceUtil.getInstance(context).token)) {
            (mainModel as MainModel).onViewResume()
        }

        socketLogHelper.onResume()
    }

    fun onViewStart() {
        (mainModel as MainModel).onViewStart()

        // Only for "HSVPN_IAB": the message "1" re-runs init, and any other message is shown as a
        // toast on the main thread.
        if (FLAVOR == "HSVPN_IAB") {
            RxBus.getInstance().register("com.x9453.vpn.qcdn.digihsvpn_iab")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    if ("1" == it) {
                        init()
                    } else {
                        mainView.showToast(it as String)
                    }
                }, Consumer<Throwable> { it.printStackTrace() })
        }
    }

    fun onViewStop() {
        (mainModel as MainModel).onViewStop()
        socketLogHelper.onStop()

        // Runs on every stop, even when onViewStart registered nothing for the current flavor.
        RxBus.getInstance().unregister("com.x9453.vpn.qcdn.digihsvpn_iab")
    }

    private var receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.apply {
                // A missing extra counts as false.
                val isSuccess = getBooleanExtra("DATA_IS_CONNECTED", false)

                // On a change, logs an empty message with the previous socketStatus, so the entry
                // differs from the last one only in its test result.
                if (isSuccess != isConnectTestSuccess) {
                    isConnectTestSuccess = isSuccess

                    sendSocketLog(this@MainPresenter, "",
                        (mainModel as MainModel).getNodeData(), socketStatus)
                }

                isConnectTestSuccess = isSuccess
            }
        }
    }

    companion object {
        /**
         * Sets socketStatus before building the entry and logs an empty address when no IPv4
         * address is found; it sits in the companion, so it takes the presenter explicitly.
         */
        private fun sendSocketLog(presenter: MainPresenter, msg: String, nodeData: NodeData?, state: SocketLogStates) {
            presenter.socketStatus = state
            val account = PreferenceUtil.getInstance(presenter.context).account
            val ip = findHostAddress()

            presenter.socketLogHelper.insertLog(Calendar.getInstance(), account, ip ?: "",
                msg, presenter.isConnectTestSuccess, nodeData, state)
        }

        // First non-loopback IPv4 address of this device, or null if there is none
        private fun findHostAddress(): String? {
            // A SocketException while listing interfaces is printed, and the method then returns
            // null.
            try {
                val interfaces: Enumeration<NetworkInterface> = NetworkInterface
                    .getNetworkInterfaces()

                while (interfaces.hasMoreElements()) {
                    val networkInterface: NetworkInterface =
                        interfaces.nextElement()
                    val addresses: Enumeration<InetAddress> =
                        networkInterface.inetAddresses

                    while (addresses.hasMoreElements()) {
                        val address: InetAddress = addresses.nextElement()

                        // Loopback and IPv6 addresses are skipped, and the first match in
                        // enumeration order is returned.
                        if (!address.isLoopbackAddress && address is Inet4Address) {
                            return address.hostAddress
                        }
                    }
                }
            } catch (e: SocketException) {
                e.printStackTrace()
            }

            return null
        }

    }
}
