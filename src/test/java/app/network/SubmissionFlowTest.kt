/*
 * Robolectric tests of RequestPermissionsActivity, opened with a bid in bid_key. The first test
 * sends the responses to a dead API address, then presses OK to send again to the stub. It checks
 * that the meter starts, that the panelist id, a counter and a cache_record file are written, and
 * that the questions table is dropped. The second checks that back is ignored, that decline hands
 * over to the base app, and that a missing bid or missing permission texts finish the screen with
 * GET_QUESTIONS_FAILED.
 */
package app.network

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.util.ConsentContent
import com.galtatix.mms.R
import com.nordanix.meterd.ConfigStore
import com.nordanix.meterd.Meter
import com.nordanix.nativereg.activity.RequestPermissionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import questions.QuestionDatabase
import support.StubSupport
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SubmissionFlowTest {

    private fun open(bid: String?) = Robolectric.buildActivity(RequestPermissionsActivity::class.java,
        Intent(app, RequestPermissionsActivity::class.java).putExtra("bid_key", bid)).setup().get()

    @Test
    fun agreeSubmitsTheResponsesAndStartsTheMeter() {
        loadTexts()
        // Uses the bid of the first question set the stub serves.
        val bidc = DemoApi.getQuestions(app)[0].bidc
        val a = open(bidc)
        assertEquals("Shield needs two permissions to work.", a.text(R.id.permissionsDetails))
        assertEquals("Allow Shield to see your app usage", a.text(R.id.permissionsStep2))

        // Refused (the API does not answer): the dialog shows its result state; OK sends again.
        ConfigStore.putString(app, "shiWVnin0lChZt4G6eFA", "$api/gone")
        a.click(R.id.agreeButton)
        val dialog = ShadowDialog.getLatestDialog()
        // The request runs off the UI thread, which shows the progress meanwhile.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.sb_progress).visibility)
        idleUntil { dialog.findViewById<View>(R.id.okButton).visibility == View.VISIBLE }
        assertEquals("Sending failed", dialog.findViewById<TextView>(R.id.dialogHeader).text)
        StubSupport.pointAppAtServer(app)
        dialog.findViewById<View>(R.id.okButton).performClick()
        // The test waits for this file to exist before it checks the results of the retried
        // submit.
        idleUntil { File(app.filesDir, "cache_record").exists() }

        assertEquals(Meter::class.java.name, next()?.component?.className)
        // The stored id matches the stub's reply here: P followed by the bid.
        assertEquals("P$bidc", ConfigStore.getId(app))
        assertEquals(1, ConfigStore.getInt(app, "v6IZcjzKAD5Krtu0qxCt"))
        // The record holds the id and then the base-app package, each ending in a newline.
        assertEquals("P$bidc\ncom.example.base\n", File(app.filesDir, "cache_record").readText())
        // Zero rows in sqlite_master means the questions table no longer exists after the submit.
        QuestionDatabase(app).readableDatabase.rawQuery("SELECT name FROM sqlite_master WHERE name='questions'", null)
            .use { assertEquals(0, it.count) }
    }

    @Test
    fun backIsIgnoredDeclineLeavesAndMissingInputsRestrict() {
        loadTexts()
        val a = open("1")
        a.onBackPressed()
        assertFalse(a.isFinishing)
        a.click(R.id.declineButton)
        assertEquals("com.example.base.Main", next()?.component?.className)
        assertTrue(a.isFinishing)

        assertTrue(open(null).isFinishing)
        assertEquals("GET_QUESTIONS_FAILED", event())
        // Clearing the permission texts alone also restricts, even when a bid is given.
        ConsentContent.permissions = null
        assertTrue(open("1").isFinishing)
        assertEquals("GET_QUESTIONS_FAILED", event())
    }
}
