/*
 * Robolectric tests of registration rules. They cover how the stored status code maps to RegStatus
 * after MeterDialogFragment's check, and how the stored country decides whether a consent checkbox
 * is shown and optional. They also check that the old consent is kept when the translation holds a
 * malformed checkbox, and that OverviewActivity's progress dialog waits for its texts. The last
 * test covers how LinkWebViewClient handles internal, PDF, mailto, plain and '#' links.
 */
package app.registration

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.network.idleUntil
import app.consent.Checkbox
import app.consent.Consent
import app.consent.Overview
import app.translation.TranslationLoader
import app.util.ConsentContent
import app.util.LinkWebViewClient
import com.nordanix.meterd.ConfigStore
import com.nordanix.nativereg.activity.OverviewActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import support.StubSupport
import java.io.File
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ConsentRulesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val status = "kJ5gBNceDC5Y6buMA6ZU"

    /**
     * Builds a consent with empty texts except the seventh argument, "<p>PP</p>", which the web
     * dialog later writes out as the privacy page.
     */
    private fun consent(vararg boxes: Checkbox) = Consent("", "", "", "", "", "", "<p>PP</p>", "", "", arrayListOf(*boxes))

    /**
     * A null code removes the stored country.
     */
    private fun country(code: String?) = ConfigStore.putString(app, "Hd4sMRDH3k0AXKlbQjws", code)

    @Test
    fun statusCodesMapToResults() {
        StubSupport.pointAppAtServer(app)
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        MeterDialogFragment.initialize(a, "aid", "", Locale.US, null, 0, "SDK", "unknown", "s", "m")
        idleUntil { ConfigStore.getString(app, "Hd4sMRDH3k0AXKlbQjws") != null } // the check's last write
        // The stub's check leaves status 0, which maps to an invalid campaign.
        assertEquals("0", ConfigStore.getString(app, status))
        assertEquals(RegStatus.REG_ERROR_INVALID_CAMPAIGN, RegistrationHelper.getRegResult(app))
        val codes = mapOf("1" to RegStatus.REG_SUCCESS, "2" to RegStatus.REG_ERROR_INVALID_EMAIL,
            "9" to RegStatus.REG_ERROR_INVALID_COUNTRY, "5" to RegStatus.REG_ERROR_UNKNOWN, null to null)
        for ((code, result) in codes) {
            ConfigStore.putString(app, status, code)
            assertEquals(result, RegistrationHelper.getRegResult(app))
        }
    }

    @Test
    fun checkboxesFollowTheStoredCountry() {
        // optional, show
        val required = Checkbox("a", "", "US,GB", "")
        val optionalInDe = Checkbox("b", "DE", "*", "")
        val boxes = listOf(required, optionalInDe, Checkbox("c", "", "", ""), Checkbox("d", "FR", "DE", ""))
        // Each box yields two letters, S when shown and O when optional, in the order a, b, c, d.
        val flags = { boxes.joinToString("") { (if (it.isShown(app)) "S" else "-") + if (it.isOptionalFor(app)) "O" else "-" } }
        assertEquals("S-SO--SO", flags())
        country("US")
        assertEquals("S-S----O", flags())
        country("DE")
        // Under DE, a, whose show list is US and GB, is hidden, while b stays shown and becomes
        // optional.
        assertEquals("--SO--S-", flags())

        val two = consent(required, optionalInDe)
        // Nothing is ticked, and a is shown and not optional, so the check fails.
        assertFalse(two.areRequiredChecked(app))
        required.checked = true
        assertTrue(two.areRequiredChecked(app))
        country("US")
        // Under US, b is shown and not optional, and it is unticked, so the check fails again.
        assertFalse(two.areRequiredChecked(app))
        // A consent with no boxes passes the check.
        assertTrue(consent().areRequiredChecked(app))
    }

    @Test
    fun malformedConsentCheckboxKeepsTheOldConsent() {
        val old = consent()
        ConsentContent.consent = old
        val data = File(app.cacheDir, "data")
        File(data, "translations").mkdirs()
        // The second checkbox is an empty object, which makes the consent malformed while the
        // title still loads.
        File(data, "translations/en.json").writeText("""{"consent":{"checkboxes":[{"key":"k","show":"*","text":"t"},{}],"title":"New"}}""")
        val server = StubServer(data)
        val loader = TranslationLoader(app, "en", "http://127.0.0.1:${server.start(0)}/rules")
        loader.run()
        server.stop()
        assertEquals("New", loader.getTranslation("consent.title"))
        ConsentContent.parseConsent(loader)
        // The whole new consent is discarded, so the old object stays in place.
        assertSame(old, ConsentContent.consent)
    }

    @Test
    fun overviewKeepsItsProgressDialogUntilTheTextsAreThere() {
        ConsentContent.overview = null
        Robolectric.buildActivity(OverviewActivity::class.java).setup()
        val progress = ShadowDialog.getLatestDialog()
        // A full second of looper time passes and the dialog is still showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(progress.isShowing)
        ConsentContent.overview = Overview("T", "", "", "Next")
        // Once the texts are set, 100 ms of looper time is enough to close the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertFalse(progress.isShowing)
    }

    /**
     * A minimal request that carries only the URL the client decides on.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun webDialogLinkRules() {
        ConsentContent.consent = consent()
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val web = WebView(a)
        val client = LinkWebViewClient()

        // The internal pp link is handled in the app: the policy body is written to .pp.html in
        // the cache and shown in a WebView dialog.
        assertTrue(client.shouldOverrideUrlLoading(web, request("mxsdk-internal://pp")))
        val dialog = ShadowDialog.getLatestDialog()
        val shown = dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertTrue(shadowOf(shown).lastLoadedUrl.endsWith("/.pp.html"))
        assertEquals("<p>PP</p>", File(a.cacheDir, ".pp.html").readText())

        // A PDF link opens an external viewer with the application/pdf type.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://x.example/terms.pdf")))
        val pdf = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pdf.action)
        assertEquals("application/pdf", pdf.type)

        // A mailto link becomes a send intent with the address and subject taken from the URI, and
        // the current page reloads once.
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:privacy@x.example?subject=Hi")))
        val mail = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("privacy@x.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(1, shadowOf(web).reloadInvocations)

        // Any other link returns false, so the WebView loads it itself and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://x.example/page")))
        assertNull(shadowOf(a).nextStartedActivity)

        // a '#' page is loaded once more, and its repeat is not
        client.onPageFinished(web, "https://x.example/a#b")
        assertEquals("https://x.example/a#b", shadowOf(web).lastLoadedUrl)
        web.loadUrl("about:blank")
        client.onPageFinished(web, "https://x.example/a#b")
        // A second finish with the same URL doesn't load it again, so about:blank stays the last
        // load.
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
    }
}
