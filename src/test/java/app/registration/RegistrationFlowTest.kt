/*
 * Drives the registration flow under Robolectric. Each test starts MainActivity against
 * StubSupport's local HTTP server, waits with idleUntil for background work to reach ConfigStore
 * or ConsentContent, and then checks stored settings, dialogs, started intents and views.
 * ConsentContent is written through its type rather than an instance, so its values outlive one
 * activity. For that reason startApp clears overview, and the tests poll until this start has
 * filled it again. Screens are chained by building each next activity from the intent the previous
 * one recorded, which walks the dialog, overview, consent and questionnaire steps in order.
 */
package app.registration

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import app.network.idleUntil
import app.util.ConsentContent
import app.util.LinkWebViewClient
import com.appsflyer.AppsFlyerLib
import com.galtatix.mms.R
import com.galtatix.mms.ui.activities.MainActivity
import com.nordanix.meterd.ConfigStore
import com.nordanix.meterd.Meter
import com.nordanix.nativereg.activity.ConsentActivity
import com.nordanix.nativereg.activity.OverviewActivity
import com.nordanix.nativereg.activity.QuestionnaireActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import support.StubSupport
import java.io.File
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class RegistrationFlowTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Starts the app as it starts: MainActivity registers against the stub server. */
    private fun startApp(): MainActivity {
        // This must run before buildActivity, so the URLs are already in ConfigStore when setup()
        // takes MainActivity through create, start and resume.
        StubSupport.pointAppAtServer(app)
        // Cleared so that a later idleUntil { ConsentContent.overview != null } waits for this
        // start's load. Otherwise it could pass at once on a value left by an earlier test.
        ConsentContent.overview = null
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun registerAppStoresItsSettingsAndLoadsEveryScreensTexts() {
        startApp()
        // Reading the keys before this wait would race the background writes; waiting for the last
        // one means every value below is already stored.
        idleUntil { ConfigStore.getString(app, "Hd4sMRDH3k0AXKlbQjws") != null } // the campaign check's last write
        val keys = listOf("RTA24rDw9Wz9BR6k9QmX", "shpTKnwr7dErVx8T9fET", "base_app_name", "znHxUKcuRRJUi4VjUcuU",
            "Cc2paZAT7JjofMDM6XQX", "yULkzxQHyqJBf61ONiFT", "Hd4sMRDH3k0AXKlbQjws")
        // The sixth value is fetched from AppsFlyerLib at assert time. It matches what the app
        // stored because getAppsFlyerUID keeps the id in preferences after first use and returns
        // it on every later call.
        assertEquals(listOf("http://127.0.0.1:${StubSupport.port}/rules", "https://www.panel.example/api", "MyMobileSecure",
            "SDKMMSANDROID", "com.nordanix.meterdtls", AppsFlyerLib.getInstance().getAppsFlyerUID(app), "US"),
            keys.map { ConfigStore.getString(app, it) })
        assertEquals(1, ConfigStore.getInt(app, "V9qwVEDlUwzRNS2wgA4A"))
        assertEquals(RegStatus.REG_SUCCESS, RegistrationHelper.getRegResult(app))
        // PushTest posts its notification on this same channel id.
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel("mx_channel_id") != null)

        // This is a separate wait, because the first one proves only that the settings are
        // written, not that the screen texts have loaded.
        idleUntil { ConsentContent.overview != null }
        with(ConsentContent) {
            // One field is taken from each loaded section, in the same order as the expected list.
            // The !! makes the test fail with a NullPointerException if any section is still null.
            assertEquals(listOf("Welcome", "1.0", "1.0", "OK", "Questionnaire", "Keep *app_name* installed and running",
                "Something went wrong", "Consent", "OK"),
                listOf(overview!!.title, privacyPolicy!!.version, termsOfService!!.version, questionnaireIntro!!.ok,
                    questionnaire!!.title, permissions!!.step3, failure!!.header, consent!!.title, submitError!!.okBtn))
        }
    }

    @Test
    fun campaignCheckRunsOffTheMainThreadAndAnEmptyReplyLeavesTheStatusUnset() {
        // Exceptions on background threads do not fail a JUnit test by themselves, so they are
        // collected here and checked at the end; the previous handler is put back in finally.
        val crash = AtomicReference<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash.set(e) }
        val replies = LinkedBlockingQueue<String>()
        // Each request is held for up to 5 s until a reply is queued, and gets an empty body if
        // none comes. This keeps the check pending while the asserts below run.
        val port = StubSupport.serve { replies.poll(5, TimeUnit.SECONDS) ?: "" }
        val check = "<CampaignCheck><Status>1</Status><ip_country>US</ip_country></CampaignCheck>"
        try {
            // There are two rounds: the first answer is empty, the second is the XML encoded as
            // Base64. In both rounds the result must still be null right after setup() returns,
            // which holds only if the request does not block the main thread.
            for (reply in listOf("", Base64.getEncoder().encodeToString(check.toByteArray()))) {
                StubSupport.pointAppAtServer(app)
                // This overrides the base_url that pointAppAtServer just wrote, so the check
                // reaches this test's queue-driven server.
                ConfigStore.putString(app, "base_url", "http://127.0.0.1:$port")
                Robolectric.buildActivity(MainActivity::class.java).setup()
                assertNull(RegistrationHelper.getRegResult(app)) // started while the check still waits
                // The reply is released only after the null check, so the check cannot complete
                // before that assert.
                replies.put(reply)
            }
            // Only the end state is awaited: REG_SUCCESS follows the encoded reply, and any crash
            // during either round is caught by the handler and fails the next assert.
            idleUntil { RegistrationHelper.getRegResult(app) == RegStatus.REG_SUCCESS }
            assertNull(crash.get())
        } finally {
            // Restored even when an assert fails, so later tests run with the original handler.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun dialogOkOpensTheOverviewWithTheTexts() {
        val main = startApp()
        idleUntil { ConsentContent.overview != null }
        // The dialog is posted rather than shown at once, so the main looper is idled before
        // getLatestDialog can find it.
        MeterDialogFragment.showPermissionDialog(main)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Welcome to MyMobileSecure", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric records started activities but does not launch them, so the overview is
        // built from the intent MainActivity started.
        val overview = Robolectric.buildActivity(OverviewActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Pressing OK must also dismiss the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("Welcome to MyMobileSecure", overview.findViewById<TextView>(R.id.tv_header).text.toString())
        assertTrue(overview.findViewById<TextView>(R.id.tv_details).text.startsWith("MyMobileSecure protects"))
        overview.findViewById<Button>(R.id.btn_right).performClick()
        assertEquals(ConsentActivity::class.java.name, shadowOf(overview).nextStartedActivity.component?.className)
    }

    @Test
    fun consentAcceptsOnlyWithTheRequiredBoxAndShowsItsTexts() {
        startApp()
        idleUntil { ConsentContent.overview != null }
        ConfigStore.putString(app, "Hd4sMRDH3k0AXKlbQjws", "DE") // the marketing box is not shown there
        val a = Robolectric.buildActivity(ConsentActivity::class.java).setup().get()
        assertEquals("Your consent", a.findViewById<TextView>(R.id.consentHeader).text.toString())
        val boxes = a.findViewById<LinearLayout>(R.id.consentCheckboxes)
        // With that value exactly one checkbox is added, so child 0 is the box that unlocks
        // Accept.
        assertEquals(1, boxes.childCount)

        val accept = a.findViewById<Button>(R.id.agreeButton)
        // With the box unchecked, Accept shows a toast and starts nothing.
        accept.performClick()
        assertEquals("Please accept the terms to continue.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
        (boxes.getChildAt(0) as CheckBox).performClick()
        accept.performClick()
        assertEquals(QuestionnaireActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)

        // The spans are taken in text order: index 0 must open consent.pp and index 1 consent.tos.
        val linksView = a.findViewById<TextView>(R.id.consentLinks)
        val links = linksView.text as Spanned
        val spans = links.getSpans(0, links.length, ClickableSpan::class.java)
        val consent = ConsentContent.consent!!
        for ((i, html) in listOf(consent.pp, consent.tos).withIndex()) {
            spans[i].onClick(linksView)
            val dialog = ShadowDialog.getLatestDialog()
            // The WebView is the first child of the dialog's content view.
            val web = shadowOf(dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView)
            // Each HTML body is written to a dot-prefixed file in the cache directory and loaded
            // from that file's URI, so both the URL and the file contents are compared.
            val file = File(app.cacheDir, listOf(".pp.html", ".tos.html")[i])
            assertTrue(dialog.isShowing && web.webViewClient is LinkWebViewClient)
            assertEquals(Uri.fromFile(file).toString(), web.lastLoadedUrl)
            assertEquals(html, file.readText())
        }

        // Decline returns to MainActivity and finishes the consent screen.
        a.findViewById<Button>(R.id.declineButton).performClick()
        val base = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, base.component?.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun openMeterStartsTheMeterInAFreshTask() {
        // A plain Activity serves as the caller, because openMeter only starts an intent from it.
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        RegistrationHelper.openMeter(a)
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(Meter::class.java.name, intent.component?.className)
        // The flags are compared exactly, so any extra flag fails the test. NEW_TASK with
        // CLEAR_TASK makes Meter the only activity in its task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
    }
}
