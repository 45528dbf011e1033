/*
 * Hosts the app's screens and hands lifecycle events to AppFlow: SDK setup on create, fragment
 * transitions after resume and on back press, and exit handling on pause. It also keeps a daily
 * broadcast alarm for ThrottleAlarmReceiver. The alarm is set in onCreate and cancelled in
 * onDestroy, and both steps build the same PendingIntent so the cancel matches the alarm that was
 * set.
 */
package com.galtatix.mms.ui.activities

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import app.vpn.LegalFragment
import app.vpn.ReconnectFragment
import app.vpn.VpnStatusFragment
import app.vpn.WebFragment
import app.setup.AppFlow
import com.galtatix.mms.R
import com.galtatix.mymobilesecure.throttle.ThrottleAlarmReceiver

class MainActivity : AppCompatActivity(), LegalFragment.Listener, VpnStatusFragment.Listener,
    ReconnectFragment.InteractionListener, WebFragment.InteractionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        AppFlow.initSdk(this)


        scheduleThrottleAlarm()
    }

    private fun applyImmersiveMode() {
        // Hide the status bar; Huawei devices additionally get a translucent status bar.
        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        if (Build.MANUFACTURER == "HUAWEI") {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // SYSTEM_UI_FLAG_FULLSCREEN does not persist once the user leaves or touches the bars, so
        // it is set again on each resume.
        applyImmersiveMode()
    }

    override fun onPause() {
        // AppFlow gets the exit event before the framework's own pause processing runs.
        AppFlow.onAppExit(this)
        super.onPause()
    }

    override fun onPostResume() {
        super.onPostResume()
        AppFlow.handleFragmentTransition(this)
    }

    /**
     * super is not called, so back presses go only to AppFlow.handleFragmentTransition and never
     * finish the activity by default.
     */
    override fun onBackPressed() {
        AppFlow.handleFragmentTransition(this)
    }

    private fun scheduleThrottleAlarm() {
        // Since Android 12, a PendingIntent must declare its mutability; FLAG_UPDATE_CURRENT
        // reuses a matching existing PendingIntent and updates its extras.
        val alarmIntent = Intent(applicationContext, ThrottleAlarmReceiver::class.java).let { intent ->
            PendingIntent.getBroadcast(applicationContext, 12345, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        val alarmMgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // First run is due now, then about every 24 h; the system may batch it.
        alarmMgr.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis(),
            AlarmManager.INTERVAL_DAY,
            alarmIntent)
    }

    private fun cancelThrottleAlarm() {
        // The request code and the intent target must match scheduleThrottleAlarm, otherwise
        // AlarmManager.cancel finds no alarm to remove.
        val alarmIntent = Intent(applicationContext, ThrottleAlarmReceiver::class.java).let { intent ->
            PendingIntent.getBroadcast(this, 12345, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        val alarmMgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        alarmMgr.cancel(alarmIntent)
    }


    override fun onDestroy() {
        // onDestroy also runs on configuration changes such as rotation, so the alarm is cancelled
        // then and set again by the next onCreate.
        super.onDestroy()
        cancelThrottleAlarm()
    }
}
