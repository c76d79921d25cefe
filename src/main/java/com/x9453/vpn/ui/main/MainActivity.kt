/*
 * Hosts the main VPN screen. It tags the analytics user with the stored account and wires button
 * clicks to ClickListener entries. It also forwards lifecycle callbacks and activity results to
 * MainPresenter, which onCreate creates together with MainModel. The presenter calls back through
 * IMainView methods such as requestVPNPermission, setConnectTime, showPayDialog and updateState to
 * change the layout. Several choices branch on the file-level FLAVOR constant. onCreate must run
 * before any other callback, because mainPresenter and mainModel are lateinit and are set only
 * there.
 */
package com.x9453.vpn.ui.main

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.VpnService
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.amplitude.api.Amplitude
import com.amplitude.api.Identify
import com.github.shadowsocks.bg.BaseService
import com.x9453.vpn.App
import com.x9453.vpn.data.PreferenceUtil
import com.x9453.vpn.data.dto.NodeData
import com.x9453.vpn.qcdn.digihsvpn.R
import com.x9453.vpn.ui.base.BaseActivity
import com.x9453.vpn.ui.plan.PayPlanActivity
import kotlinx.android.synthetic.main.layout_main.*

private const val FLAVOR = "DIGI_HSVPN"

/**
 * Request codes passed to startActivityForResult; onActivityResult routes each one back to the
 * matching presenter handler.
 */
private const val RC_CONNECT_EVENT = 1
internal const val RC_SETTINGS_EVENT = 2
internal const val RC_PAY_EVENT = 3

class MainActivity : BaseActivity(), IMainView {
    /**
     * Typed as the interface but cast to MainPresenter wherever a call is not on IMainPresenter;
     * those casts throw ClassCastException if another implementation is assigned.
     */
    internal lateinit var mainPresenter: IMainPresenter
    private lateinit var mainModel: IMainModel

    /**
     * Codes not listed fall through to the base handler. RC_CONNECT_EVENT also arrives directly
     * from requestVPNPermission, with RESULT_OK, when no consent prompt is needed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RC_CONNECT_EVENT -> (mainPresenter as MainPresenter).handleConnectActivityResult(resultCode)
            RC_SETTINGS_EVENT -> (mainPresenter as MainPresenter).handleSettingActivityResult(resultCode)
            RC_PAY_EVENT -> (mainPresenter as MainPresenter).handlePayActivityResult()
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val account = PreferenceUtil.getInstance(this).account
        val amplitudeKey = "user name"

        // Records the stored account as an analytics user property under amplitudeKey; because the
        // key equals "user name", the check below also makes the account the analytics user id.
        val identify = Identify().set(amplitudeKey, account)
        Amplitude.getInstance().identify(identify)

        if (amplitudeKey == "user name") {
            Amplitude.getInstance().setUserId(account)
        }

        setContentView(R.layout.layout_main)

        // The model is built first because the presenter takes it as a constructor argument; the
        // activity is passed twice, once as the view and once as the Context.
        mainModel = MainModel(this)
        mainPresenter = MainPresenter(this, mainModel, this)

        btnPromotion.setOnClickListener(ClickListener.PROMOTION(this))

        // With FLAVOR set to "DIGI_HSVPN" this takes the first branch, so the promotion button is
        // hidden but keeps its space in the layout, since INVISIBLE is used rather than GONE.
        btnPromotion.visibility = when(FLAVOR) {
            "HSVPN_GTB", "CYPLEX",
            "DIGI_HSVPN", "RAZERCYPLEX",
            "GGPACYPLEXVPN", "CELCOMCYPLEXVPN" ->
                View.INVISIBLE
            else -> View.VISIBLE
        }

        fab.setOnClickListener(ClickListener.CONNECT(this))

        btnBuy.setOnClickListener(ClickListener.PAY(this))
        // The buy button follows the same rule, so for "DIGI_HSVPN" it is hidden but still
        // occupies its space.
        btnBuy.visibility = when (FLAVOR) {
            "DIGI_HSVPN" -> View.INVISIBLE
            else -> View.VISIBLE
        }

        imageSetup.setOnClickListener(ClickListener.SETUP(this))

        // ORs in the underline flag so that paint flags already set on the text are kept.
        textChangeLocation.paintFlags = textChangeLocation.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        textChangeLocation.setOnClickListener(ClickListener.CHANGE_LOCATION(this))

        // onViewCreate installs the core event callback and the broadcast receiver before the
        // model's init runs.
        mainPresenter.onViewCreate()
        (mainPresenter as MainPresenter).init()
    }

    override fun onDestroy() {
        super.onDestroy()

        mainPresenter.onViewDestroy()
    }

    override fun onResume() {
        super.onResume()

        mainPresenter.onViewResume()

        // The purchase query runs on every resume, but only for the "HSVPN_IAB" flavor.
        if (FLAVOR == "HSVPN_IAB") {
            (application as App).queryPurchasesAsync()
        }
    }

    override fun onStart() {
        super.onStart()

        (mainPresenter as MainPresenter).onViewStart()
    }

    override fun onStop() {
        super.onStop()

        (mainPresenter as MainPresenter).onViewStop()
    }

    /**
     * Empty override, so the back key does nothing on this screen.
     */
    override fun onBackPressed() {}

    /**
     * VpnService.prepare returns an Intent when the user has not yet granted VPN consent and null
     * when consent already exists; both paths end in onActivityResult with RC_CONNECT_EVENT.
     */
    override fun requestVPNPermission() {
        val vpnIntent = VpnService.prepare(this)
        if (vpnIntent != null) {
            startActivityForResult(vpnIntent, RC_CONNECT_EVENT)
        } else {
            onActivityResult(RC_CONNECT_EVENT, Activity.RESULT_OK, null)
        }
    }

    override fun setConnectTime(connectTime: String?, leftTime: String?) {
        textConnectTime.text = connectTime
        textLeftTime.text = leftTime
    }

    override fun showPayDialog() {
        // The listed flavors, which include "DIGI_HSVPN", return before any dialog is built.
        if (FLAVOR == "HSVPN_GTB" || FLAVOR == "CYPLEX" ||
            FLAVOR == "RAZERCYPLEX" || FLAVOR == "DIGI_HSVPN" ||
            FLAVOR == "GGPACYPLEXVPN" ||  FLAVOR == "CELCOMCYPLEXVPN") {
            return
        }

        // Density converts the dialog's dp size to pixels; for example, at a density of 2.0 the
        // 275 x 191 window becomes 550 x 382 px.
        val scale = resources.displayMetrics.density

        val view = layoutInflater.inflate(R.layout.dialog_pay, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(view)

        val dialog = builder.create()

        // Yes dismisses the dialog and then opens the plan screen, whose result comes back as
        // RC_PAY_EVENT.
        view.findViewById<Button>(R.id.btnYes).setOnClickListener {
            dialog.dismiss()

            val intent = Intent(this, PayPlanActivity::class.java)
            startActivityForResult(intent, RC_PAY_EVENT)
        }
        view.findViewById<Button>(R.id.btnNo).setOnClickListener { dialog.dismiss() }

        // The transparent window background lets the inflated layout's own background show; the
        // size is set before show().
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setLayout((275 * scale).toInt(), (191 * scale).toInt())

        dialog.show()
    }

    /**
     * Runs three passes in order. The first updates the location views, but only for Connected and
     * Stopping. The second sets the button's label and colours. The third replaces those colours
     * with grey when the button is disabled, so it must stay after the second.
     */
    override fun updateState(state: BaseService.State, nodeData: NodeData?) {
        when (state) {
            BaseService.State.Connected -> {
                frameLeftTime.visibility = View.VISIBLE

                // nodeData may be null, in which case a null location is both saved and shown.
                PreferenceUtil.getInstance(this).setLocation(nodeData?.location)

                textChangeLocation.visibility = View.INVISIBLE

                textView2.text = nodeData?.location
            }
            BaseService.State.Stopping -> {
                frameLeftTime.visibility = View.GONE

                textConnectTime.text = getString(R.string.not_connected)
                textChangeLocation.visibility = View.INVISIBLE
                textView2.text = ""
            }
            else -> {}
        }

        when(state) {
            BaseService.State.Connecting, BaseService.State.Connected -> {
                fab.text = getString(R.string.disconnect)

                when (FLAVOR) {
                    "KVPN" -> {
                        fab.setBackgroundResource(R.drawable.red_button_xml)
                        fab.setTextColor(Color.WHITE)
                    }
                    else -> {
                        fab.setBackgroundResource(R.drawable.orange_button)
                        fab.setTextColor(Color.parseColor("#4a4956"))
                    }
                }
            }
            else -> {
                fab.text = getString(R.string.connect)

                when (FLAVOR) {
                    "KVPN" -> {
                        fab.setBackgroundResource(R.drawable.blue_button)
                        fab.setTextColor(Color.parseColor("#3e3a39"))
                    }
                    else -> {
                        fab.setBackgroundResource(R.drawable.blue_button)
                        fab.setTextColor(Color.WHITE)
                    }
                }
            }
        }

        // The button is enabled when the state reports canStop or is Stopped; in any other state
        // the grey style below overrides the colours chosen above.
        fab.isEnabled = state.canStop || state == BaseService.State.Stopped

        if (!fab.isEnabled) {
            fab.setBackgroundResource(R.drawable.grey_button)
            fab.setTextColor(Color.parseColor("#979797"))
        }

        // Connecting, Connected and Stopping each have their own status text; every other state
        // shows not_connected.
        textStatus.text = getString(when(state) {
            BaseService.State.Connecting -> R.string.connecting
            BaseService.State.Connected -> R.string.connect_success
            BaseService.State.Stopping -> R.string.stopping
            else -> R.string.not_connected
        })
    }
}
