/*
 * Robolectric tests of the main screen against the BaseService object. Each test builds
 * MainActivity and drives clicks and activity results. It then advances the main looper so that
 * posted core transitions and timer ticks run. Finally it checks status texts, stored preferences,
 * dialogs, toasts and rows in the connection log.
 */
package com.x9453.vpn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.amplitude.api.Amplitude
import com.github.shadowsocks.bg.BaseService
import com.x9453.vpn.data.PreferenceUtil
import com.x9453.vpn.ui.main.MainActivity
import com.x9453.vpn.ui.plan.PayPlanActivity
import com.x9453.vpn.ui.setting.SettingActivity
import com.x9453.vpn.utils.SocketLogHelper
import kotlinx.android.synthetic.main.layout_main.*
import kotlinx.android.synthetic.main.layout_setting.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read builds a fresh wrapper; all wrappers see the same stored values.
     */
    private val preferences get() = PreferenceUtil.getInstance(app)

    // The core outlives an activity, as a VPN service does: each test starts with it stopped.
    @Before
    fun stopCore() {
        BaseService.state = BaseService.State.Stopped
    }

    /**
     * Returns the controller so a test can also drive pause and stop.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * idleFor also moves the clock that the core's elapsed time reads; with ZERO it only runs
     * tasks already due.
     */
    private fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    private fun tapConnect(activity: MainActivity, resultCode: Int) {
        activity.fab.performClick()
        // Replies to the consent intent the tap started, as the system dialog would; this works
        // only while VpnService.prepare returns an intent.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, null)
        idle()
    }

    /**
     * Consent is granted and the looper idled, so the activity is already in Connected on return.
     */
    private fun connected() = start().get().also { tapConnect(it, Activity.RESULT_OK) }

    /**
     * Each row reads as state, message and test result, with '-' for NULL; this helper opens the
     * same file the app writes.
     */
    private fun logRows() = SocketLogHelper(app).readableDatabase
        .rawQuery("SELECT state || ' ' || msg || ' ' || ifnull(is_connect_test_success, '-') FROM socket_log", null)
        .use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }

    @Test
    fun startShowsMainScreenAndBackDoesNothing() {
        val activity = start().get()
        assertEquals("not connected", activity.textStatus.text)
        assertEquals("connect", activity.fab.text)
        assertEquals(View.INVISIBLE, activity.btnBuy.visibility)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun connectAfterConsentOnly() {
        val activity = start().get()
        // Refused consent must leave the core stopped.
        tapConnect(activity, Activity.RESULT_CANCELED)
        assertEquals("not connected", activity.textStatus.text)

        // A null prepare result means consent is already granted, so the tap starts the core with
        // no result round trip.
        ShadowVpnService.setPrepareResult(null)
        activity.fab.performClick()
        // Before idling only Connecting has happened, because Connected is posted to the looper.
        assertEquals("connecting", activity.textStatus.text)
        assertEquals("disconnect", activity.fab.text)
        idle()
        assertEquals("connect success", activity.textStatus.text)
        // With nothing stored, the first node is used, and the test expects it to be saved by the
        // time the core is connected.
        assertEquals("Japan", activity.textView2.text)
        assertEquals("Japan", preferences.getLocation())
    }

    @Test
    fun disconnect() {
        val activity = connected()
        activity.fab.performClick()
        // The tap stops a Connected core, so Stopping shows at once and the button stays disabled
        // until the posted Stopped runs.
        assertEquals("stopping", activity.textStatus.text)
        assertFalse(activity.fab.isEnabled)
        idle()
        assertEquals("not connected", activity.textStatus.text)
        assertEquals("connect", activity.fab.text)
    }

    @Test
    fun connectTimeCountsUntilTheSessionTimesOut() {
        val activity = connected()
        // The last tick ran at 2 s, showing 00:00:02 elapsed and 00:59:58 left; the prefix check
        // allows for tick timing.
        idle(Duration.ofMillis(2500))
        assertEquals("00:00:02", activity.textConnectTime.text)
        assertTrue(activity.textLeftTime.text.startsWith("00:59:5"))

        // One more hour passes the session end, so the ticker stops the core, and no dialog may
        // appear for the time-out.
        idle(Duration.ofHours(1))
        assertEquals("not connected", activity.textStatus.text)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun changedLocationIsUsedAndKept() {
        val activity = start().get()
        activity.textChangeLocation.performClick()
        // Item 1 of the node list, which the test expects to be Singapore.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        tapConnect(activity, Activity.RESULT_OK)
        assertEquals("Singapore", activity.textView2.text)
        // A fresh activity reads the stored location, so this passes only if the choice was saved.
        assertEquals("Singapore", start().get().textView2.text)
    }

    @Test
    fun logOutInSettingsStopsTheConnection() {
        preferences.apply { account = "alice"; token = "secret" }
        val activity = connected()
        activity.imageSetup.performClick()
        // The settings screen is built from the intent the main screen started, and its result is
        // fed back by hand below.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        val settings = Robolectric.buildActivity(SettingActivity::class.java, intent).setup().get()
        assertEquals("alice", settings.textAccount.text)

        settings.btnLogout.performClick()
        assertNull(preferences.account ?: preferences.token)
        // Feeding back RESULT_OK must stop the connected core, as the status check after idling
        // confirms.
        shadowOf(activity).receiveResult(intent, shadowOf(settings).resultCode, null)
        idle()
        assertEquals("not connected", activity.textStatus.text)
    }

    @Test
    fun coreEventsAreShownAndLogged() {
        start()
        // start() leaves the screen's model registered as the core listener, so core events can be
        // raised directly.
        BaseService.listener!!.onAuthFail()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        BaseService.listener!!.onError("no route", 7)
        assertEquals("no route", ShadowToast.getTextOfLatestToast())
        BaseService.listener!!.onTermination("closed")
        // Auth failures and errors are logged as CONNECTION_FAILED with no test result, and errors
        // get the code appended; a termination is logged with result 0.
        assertEquals(listOf("CONNECTION_FAILED auth fail -", "CONNECTION_FAILED no route code:7 -",
            "CONNECTION_TERMINATION closed 0"), logRows())
    }

    // Only a change of the test result is logged, also after the screen has stopped.
    @Test
    fun connectionTestLogsChanges() {
        val controller = start()
        for (isConnected in listOf(true, true, false)) {
            if (!isConnected) controller.pause().stop()
            app.sendBroadcast(Intent("ACTION_VPN_TEST_STATUS").putExtra("DATA_IS_CONNECTED", isConnected))
            idle()
        }
        // These rows have an empty message: the first true gives 1, the repeated true adds no row,
        // and false gives 0.
        assertEquals(listOf("CONNECTION_CLOSE  1", "CONNECTION_CLOSE  0"), logRows())
    }

    @Test
    fun accountIsSentToAnalytics() {
        preferences.account = "alice"
        start()
        // Polls up to 50 times at 100 ms, since the user id is set off the test thread.
        repeat(50) { if (Amplitude.getInstance().userId != "alice") Thread.sleep(100) }
        assertEquals("alice", Amplitude.getInstance().userId)
    }

    @Test
    fun payPlanFinishesUnpaid() {
        // Billing reports unpaid by default, so the activity finishes without RESULT_OK.
        assertTrue(Robolectric.buildActivity(PayPlanActivity::class.java).setup().get().isFinishing)
        assertEquals("Not paid: the plan was not bought.", ShadowToast.getTextOfLatestToast())
    }
}
