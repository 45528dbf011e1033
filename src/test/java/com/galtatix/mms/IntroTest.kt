/*
 * Checks the first screen after a fresh start. Once MainActivity is set up and the looper is idle,
 * the container must hold LegalFragment. Its privacy policy text and its terms text must each
 * carry exactly one URLSpan, whose url equals the matching string resource.
 */
package com.galtatix.mms

import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.widget.TextView
import app.vpn.LegalFragment
import com.galtatix.mms.ui.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import support.StubSupport

@RunWith(RobolectricTestRunner::class)
class IntroTest {

    @Test
    fun firstStartShowsTheIntroWithItsLinks() {
        val app = RuntimeEnvironment.getApplication()
        StubSupport.pointAppAtServer(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue(fragment is LegalFragment)
        // Maps each text view to the string resource its link must point at.
        val links = mapOf(
            R.id.privacyPolicyText to R.string.privacy_policy_url,
            R.id.termsOfServiceText to R.string.terms_of_service_url
        )
        for ((id, url) in links) {
            val text = fragment!!.requireView().findViewById<TextView>(id).text as Spanned
            // single() fails if a text has no link or more than one.
            val span = text.getSpans(0, text.length, URLSpan::class.java).single()
            assertEquals(app.getString(url), span.url)
        }
    }
}
