/*
 * Tests how MainActivity picks its screen and reacts to back, pause, agree and app exit. The
 * top-level helpers prepare the app first: state() writes a cache record, an id in ConfigStore,
 * the VPN prepare result, the usage-stats app op and Meter's running flag, each switchable.
 * start() then builds MainActivity and idles. screen() names the fragment in the container,
 * cancelled() reads REG_PREV_CANCELLED from AppFlow's prefs, and started() takes the next intent
 * started anywhere in the app. The helpers are top-level, so other tests in this package reuse
 * them.
 */
package com.galtatix.mms

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import androidx.fragment.app.DialogFragment
import app.setup.AppFlow
import app.util.CacheRecord
import app.vpn.LegalFragment
import app.vpn.ReconnectFragment
import app.vpn.VpnStatusFragment
import com.galtatix.mms.ui.activities.MainActivity
import com.galtatix.mymobilesecure.throttle.ThrottleAlarmReceiver
import com.nordanix.meterd.ConfigStore
import com.nordanix.meterd.Meter
import com.nordanix.nativereg.activity.OverviewActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import support.StubSupport

/**
 * A getter, so each use fetches the application of the test that is running.
 */
val app get() = RuntimeEnvironment.getApplication()

/**
 * Runs the main-looper tasks due within ms of fake time; with 0 only tasks already due run.
 */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The state the SDK's statuses are read from; everything holds by default. */
fun state(reg: Boolean = true, id: Boolean = reg, vpn: Boolean = true, usage: Boolean = true, meter: Boolean = true) {
    StubSupport.pointAppAtServer(app)
    if (reg) CacheRecord.saveToDisk(CacheRecord("b", "p"), app)
    // id defaults to reg, so state(reg = false) also clears the id here.
    ConfigStore.putString(app, "VjJQHX7nKOAWld1LCXfp", if (id) "P1" else null)
    // Robolectric's VpnService.prepare returns this value: null means VPN consent is already
    // given, and an Intent means it must still be asked for.
    ShadowVpnService.setPrepareResult(if (vpn) null else Intent())
    // MODE_IGNORED denies usage access for this app's uid and package.
    shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
        app.applicationInfo.uid, app.packageName, if (usage) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
    // Meter's static running flag can stay true from an earlier build in the same run, so it is
    // reset by reflection before Meter is optionally built again below.
    Meter::class.java.getDeclaredField("running").run { isAccessible = true; setBoolean(null, false) }
    if (meter) Robolectric.buildActivity(Meter::class.java).setup()
}

/**
 * setup() followed by idle(), so fragment transactions posted during start have run before
 * screen() is read.
 */
fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

fun ActivityController<MainActivity>.screen() = get().supportFragmentManager.findFragmentById(R.id.fragment_container)

fun cancelled() = AppFlow.getPrefs(app).getBoolean("REG_PREV_CANCELLED", false)

/**
 * Each call consumes the intent it returns, so the next call gives the following intent or null.
 */
fun started() = shadowOf(app).nextStartedActivity

@RunWith(RobolectricTestRunner::class)
class MainFlowTest {

    @Test
    fun applicationStartsAttribution() {
        // This test starts no activity, so the log line must come from the application's own
        // start-up.
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").any { it.msg == "conversion_attribute:  af_status = Organic" })
    }

    @Test
    fun mainActivityInitsSdkAndKeepsDailyAlarmUntilDestroyed() {
        state(reg = false)
        val c = start()
        assertEquals("SDKMMSANDROID", ConfigStore.getString(app, "znHxUKcuRRJUi4VjUcuU"))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // single() requires exactly one scheduled alarm.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)
        val receiver = shadowOf(alarm.operation).savedIntent.component!!
        assertEquals(ComponentName(app, ThrottleAlarmReceiver::class.java), receiver)
        // getReceiverInfo throws if the receiver is not declared in the manifest, so this line
        // checks that it is registered.
        app.packageManager.getReceiverInfo(receiver, 0)
        // Destroying the activity must cancel the alarm.
        c.destroy()
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun completeRegistrationWithMeterRunningShowsVpnStatus() {
        state()
        assertTrue(start().screen() is VpnStatusFragment)
    }

    @Test
    fun meterDownShowsReconnectAndRestartsItEvery5sUntilItRuns() {
        state(meter = false)
        val c = start()
        assertTrue(c.screen() is ReconnectFragment)
        // The first restart of Meter happens at start, before any delay.
        assertEquals(Meter::class.java.name, started().component!!.className)
        // After 4900 ms nothing has started yet; 100 ms more reaches the 5 s mark, where Meter is
        // started again.
        idle(4900)
        assertNull(started())
        idle(100)
        assertEquals(Meter::class.java.name, started().component!!.className)
        // Building Meter marks it running, so the next 5 s tick starts nothing and the screen
        // switches to VpnStatusFragment.
        Robolectric.buildActivity(Meter::class.java).setup()
        idle(5000)
        assertNull(started())
        assertTrue(c.screen() is VpnStatusFragment)

        state(meter = false)
        start().pause().stop().destroy()
        // Drains the intent this activity started before it was destroyed, so only later starts
        // are seen.
        started()
        idle(5000)
        assertNull(started()) // a destroyed activity's reconnect stops
    }

    @Test
    fun backWithoutUsageAccessRequestsIt() {
        state(usage = false)
        val c = start()
        c.get().onBackPressed()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started().action)
    }

    @Test
    fun backStartsRegistrationOnlyWithDevCache() {
        state(reg = false)
        val c = start()
        // A lambda, so each call looks the fragment up again.
        val dialog = { c.get().supportFragmentManager.findFragmentByTag("meter_permission") }
        c.get().onBackPressed()
        assertTrue(cancelled())
        // With the .devcache file in the public Documents directory, the reg_cancelled value in
        // ConfigStore decides back's effect. A value of 1 keeps the flag and shows no dialog; 0
        // clears the flag and shows the meter_permission dialog.
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), ".devcache").createNewFile()
        ConfigStore.putInt(app, "reg_cancelled", 1)
        c.get().onBackPressed(); idle()
        assertTrue(cancelled())
        assertNull(dialog())
        ConfigStore.putInt(app, "reg_cancelled", 0)
        c.get().onBackPressed(); idle()
        assertFalse(cancelled())
        assertNotNull(dialog())
    }

    @Test
    fun agreeShowsPermissionDialogWhoseOkOpensRegistration() {
        state(reg = false, vpn = false)
        val c = start()
        // The flag is set here so the first Agree click can be seen to clear it.
        AppFlow.setPrevCancelled(app, true)
        val agree = c.get().findViewById<Button>(R.id.agreeButton)
        agree.performClick(); idle()
        assertFalse(cancelled())
        // After the second click the permission event must have been logged exactly once in total,
        // and the dialog must be showing.
        agree.performClick(); idle()
        assertEquals(1, ShadowLog.getLogsForTag("AppsFlyer").count { it.msg == "event app_permission_granted" })
        val fragment = c.get().supportFragmentManager.findFragmentByTag("meter_permission") as DialogFragment
        (fragment.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(OverviewActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun pauseMarksUnfinishedRegistrationCancelled() {
        state(reg = false)
        val c = start()
        assertFalse(cancelled())
        c.pause()
        assertTrue(cancelled())
    }

    @Test
    fun statusesThatShowTheIntro() {
        // state() runs again before each start and overwrites the previous case. Meter being down
        // shows ReconnectFragment even without usage access. With Meter running and usage access
        // missing, or with VPN consent and Meter both missing, the intro shows.
        state(usage = false, meter = false)
        assertTrue(start().screen() is ReconnectFragment)
        state(usage = false)
        assertTrue(start().screen() is LegalFragment)
        state(vpn = false, meter = false)
        assertTrue(start().screen() is LegalFragment)
    }

    @Test
    fun appExitFlagRules() {
        // Only create() runs, so no screen is chosen and onAppExit is called directly.
        val a = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // cancelled before, state, cancelled after
        for ((before, set, after) in listOf(
            Triple(true, { state(reg = false, id = true) }, false),
            Triple(false, { state(reg = false, vpn = false) }, false),
            Triple(true, { state(id = false) }, true))) {
            // Each case sets the flag, then the state, then exits. With reg false and an id
            // present the flag is cleared; with reg true and no id it stays set.
            AppFlow.setPrevCancelled(app, before)
            set()
            AppFlow.onAppExit(a)
            assertEquals(after, cancelled())
        }
    }
}
