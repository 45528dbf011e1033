/*
 * Checks VpnStatusFragment's active-time label and its FAQ and Support buttons. The label is
 * computed from vpn_active_time_millis in AppFlow's prefs and refreshed by a one-second tick on
 * the main looper. startedAgo writes a start time that produces the wanted elapsed span at the
 * next tick. The format shows the three largest nonzero-capable units, and adds "s" only above 1.
 */
package com.galtatix.mms

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import app.setup.AppFlow
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnStatusTest {

    /**
     * Milliseconds in one day, used to build the month and year cases.
     */
    private val day = 86_400_000L

    /** Stores a start time [elapsed] ms ago (wall time); the next tick, due within 1 s, shows it. */
    private fun startedAgo(elapsed: Long) =
        AppFlow.getPrefs(app).edit().putLong("vpn_active_time_millis", System.currentTimeMillis() - elapsed).commit()

    @Test
    fun activeTimeTicksEverySecondWhileStarted() {
        state()
        val c = start()
        val text = c.get().findViewById<TextView>(R.id.activeTimeText)
        // System.currentTimeMillis is wall time here, so each second is moved into the stored start
        val ago = (2 * 3600 + 2 * 60 + 2) * 1000L
        startedAgo(ago)
        idle(1000)
        assertEquals("2 hours 2 minutes 2 seconds", text.text.toString())
        // Moving the start back one more second matches one second of wall time.
        startedAgo(ago + 1000)
        idle(1000)
        assertEquals("2 hours 2 minutes 3 seconds", text.text.toString())
        // After stop the tick ends, so the text keeps its last value although three seconds pass
        // and the stored start moves.
        c.pause().stop()
        startedAgo(ago + 2000)
        idle(3000)
        assertEquals("2 hours 2 minutes 3 seconds", text.text.toString())
        // "FAQ" and "Support" are short enough to keep the layout's size
        val plain = LayoutInflater.from(c.get()).inflate(R.layout.fragment_vpn_status, null)
        for (id in listOf(R.id.faqButton, R.id.supportButton))
            assertEquals(plain.findViewById<Button>(id).textSize, c.get().findViewById<Button>(id).textSize)
    }

    @Test
    fun faqAndSupportOpenTheirPages() {
        state()
        val c = start()
        for ((button, url) in listOf(R.id.faqButton to R.string.faq_url, R.id.supportButton to R.string.support_url)) {
            c.get().findViewById<Button>(button).performClick(); idle()
            val web = c.get().findViewById<WebView>(R.id.MmsWebView)
            assertEquals(c.get().getString(url), shadowOf(web).lastLoadedUrl)
            assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
            // Back closes the page, so the next button is clicked on the status screen.
            c.get().onBackPressed(); idle()
        }
    }

    @Test
    fun activeTimeShowsThreeLargestUnits() {
        state()
        val c = start()
        // A month counts as 31 days and a year as 12 of those, 372 days. So 404 days = 372 + 31 +
        // 1 gives 1 year 1 month 1 day, and 90,061,000 ms = 1 d + 1 h + 1 min + 1 s drops the
        // seconds. Below a day, hours, minutes and seconds show even at zero. A start 60 s in the
        // future reads as all zeros.
        for ((elapsed, shown) in listOf(
            1000L to "0 hour 0 minute 1 second",
            90_061_000L to "1 day 1 hour 1 minute",
            2 * day + 3 * 3_600_000 + 4 * 60_000 to "2 days 3 hours 4 minutes",
            31 * day to "1 month 0 day 0 hour",
            64 * day + 7_200_000 to "2 months 2 days 2 hours",
            404 * day to "1 year 1 month 1 day",
            808 * day to "2 years 2 months 2 days",
            -60_000L to "0 hour 0 minute 0 second")) {
            startedAgo(elapsed)
            idle(1000)
            assertEquals(shown, c.get().findViewById<TextView>(R.id.activeTimeText).text.toString())
        }
    }
}
