/*
 * End-to-end Robolectric tests of registration against a local stub server, plus top-level helpers
 * that the other network and registration tests import. loadTexts fills ConsentContent and the
 * base-app settings the screens read. idle and idleUntil advance the paused main looper while
 * worker threads make real HTTP calls, and next and event take started activities and their
 * error_event extra. The first test walks from consent through validation, branching, saving and
 * resuming; the second checks that failing fetches start the restriction screen.
 */
package app.network

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.translation.TranslationLoader
import app.util.ConsentContent
import com.galtatix.mms.R
import com.nordanix.meterd.ConfigStore
import com.nordanix.nativereg.activity.ConsentActivity
import com.nordanix.nativereg.activity.QuestionnaireActivity
import com.nordanix.nativereg.activity.RequestPermissionsActivity
import com.nordanix.nativereg.activity.RestrictionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import support.StubSupport
import java.time.Duration

/**
 * A getter, so each read returns the application of the test that is running.
 */
val app: Context get() = RuntimeEnvironment.getApplication()
val api get() = "http://127.0.0.1:${StubSupport.port}/api"

/** Points the app at the stub server and fills ConsentContent from its translations, as registration does. */
fun loadTexts() {
    StubSupport.pointAppAtServer(app)
    val loader = TranslationLoader(app, "en", "http://127.0.0.1:${StubSupport.port}/rules")
    loader.run()
    ConsentContent.run {
        parseQuestionnaireIntro(loader); parseQuestionnaire(loader); parsePermissions(loader)
        parseFailure(loader); parseSubmitError(loader); parseConsent(loader)
        parsePrivacyPolicy(loader); parseTermsOfService(loader)
    }
    // The base app name shows up in the permission texts, and the package and activity form the
    // intent that decline and the restriction button start.
    ConfigStore.putString(app, "base_app_name", "Shield")
    ConfigStore.putString(app, "base_app_package", "com.example.base")
    ConfigStore.putString(app, "base_app_activity", "com.example.base.Main")
}

/**
 * Runs only the main-looper work that falls due within ms of simulated time.
 */
fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
/**
 * Removes and returns one recorded started-activity intent, or null when none are left.
 */
fun next(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
fun event() = next()?.getStringExtra("error_event")
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
fun Activity.click(id: Int) = findViewById<View>(id).performClick()
/**
 * The tests pass null as the receiver, so the fields reached this way are static.
 */
fun demoApi(name: String) = DemoApi::class.java.getDeclaredField(name).apply { isAccessible = true }

/** Types a text answer and submits it with Done, or with Next. */
fun Activity.answer(s: String, done: Boolean = true) {
    val edit = findViewById<EditText>(R.id.answerInput)
    edit.setText(s)
    // Done goes through the editor action and Next through the right button, so the flow covers
    // both submit paths.
    if (done) edit.onEditorAction(EditorInfo.IME_ACTION_DONE) else click(R.id.btn_right)
}

fun Activity.shows(question: String, progress: Int) {
    assertEquals(question, text(R.id.questionText))
    assertEquals(progress, findViewById<SeekBar>(R.id.sb_progress).progress)
}

/** Idles the main looper until [done], while worker threads finish their requests. */
fun idleUntil(done: () -> Boolean) {
    // 500 rounds of a 10 ms sleep give the worker threads at least five seconds of wall time
    // before the test fails.
    repeat(500) {
        if (done()) return
        Thread.sleep(10); idle()
    }
    fail("timed out")
}

/** Idles until the questionnaire has loaded (its buttons show in both outcomes). */
fun loaded(a: Activity) = idleUntil { a.findViewById<View>(R.id.ll_bottom_toolbar).visibility == View.VISIBLE }

@RunWith(RobolectricTestRunner::class)
class QuestionnaireFlowTest {

    private lateinit var a: Activity

    /**
     * Idling first lets the RecyclerView bind its rows. first throws if no bound row shows the
     * text.
     */
    private fun tap(s: String) {
        idle()
        val list = a.findViewById<RecyclerView>(R.id.answerList)
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.first { it.text == s }.performClick()
    }

    @Test
    fun walksFromConsentThroughTheQuestionsToPermissions() {
        loadTexts()
        val consent = Robolectric.buildActivity(ConsentActivity::class.java).setup().get()
        (consent.findViewById<LinearLayout>(R.id.consentCheckboxes).getChildAt(0) as CheckBox).isChecked = true
        consent.click(R.id.agreeButton)
        // The intent that the consent screen started becomes the questionnaire's launch intent.
        val ctl = Robolectric.buildActivity(QuestionnaireActivity::class.java, next()).setup()
        a = ctl.get()
        loaded(a)
        assertEquals("Please answer a few questions about yourself.", a.text(R.id.introText))
        assertEquals("OK", a.text(R.id.btn_right))
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.btn_left).visibility)
        a.click(R.id.btn_right)
        a.shows("How old are you?", 0)

        a.answer("abc")
        assertEquals("Please enter your age in years", ShadowToast.getTextOfLatestToast())
        a.answer("100", false) // passes the local rules; the server takes it but ends the survey
        assertEquals("FAILED_VALIDATION", event())
        // The server-side rejection leaves the counter under this key at 0, while the blocking
        // local failure below raises it to 1.
        assertEquals(0, ConfigStore.getInt(a, "Xpu4QrNE2VpGrAxRr5UM"))
        a.answer("15") // fails the blocking local rule
        assertEquals("FAILED_VALIDATION", event())
        assertEquals(1, ConfigStore.getInt(a, "Xpu4QrNE2VpGrAxRr5UM"))
        Thread.currentThread().interrupt() // the answer post fails; the question stays
        a.answer("25")
        assertEquals("POST_ANS_FAILED", event())
        a.answer("25", false)
        // With five questions, progress is the question's index times 25. Q5 therefore shows 100
        // even when reached straight from Q3.
        a.shows("Are you male or female?", 25)

        tap("Female")
        a.shows("Which devices do you use?", 50)
        tap("Smartphone"); tap("Laptop")
        a.click(R.id.btn_right)
        a.shows("How did you hear about this app?", 100) // Q4 needs Tablet in Q3
        assertEquals("Skip", a.text(R.id.btn_right))
        // Back from Q5 lands on Q3, passing over Q4, which was never shown.
        a.click(R.id.btn_left)
        a.shows("Which devices do you use?", 50)
        // Tablet joins the earlier picks; the saved answer later reads 1,3,2, in the order the
        // picks were made.
        tap("Tablet")
        a.click(R.id.btn_right)
        a.shows("Which tablet do you use most?", 75)
        a.answer("x")
        assertEquals("Please enter the brand or model of your tablet", ShadowToast.getTextOfLatestToast())
        a.answer("iPad")
        // Q5 is optional, so the right button labelled Skip ends the questionnaire with Q5
        // unanswered.
        a.click(R.id.btn_right)
        val done = next()!!
        assertEquals(RequestPermissionsActivity::class.java.name, done.component!!.className)
        assertEquals(12, done.getStringExtra("bid_key")!!.length)

        ctl.pause() // answers are saved, and the next start resumes after them
        val saved = questions.QuestionDatabase.loadQuestions(questions.QuestionDatabase(app).readableDatabase)
        // Q2 is stored as its value 2, not as the label Female, and the skipped Q5 has no entry.
        assertEquals(mapOf("Q1" to "25", "Q2" to "2", "Q3" to "1,3,2", "Q4" to "iPad"), saved.associate { it.key to it.answerInput })
        a = Robolectric.buildActivity(QuestionnaireActivity::class.java).setup().get()
        loaded(a)
        a.shows("How did you hear about this app?", 100)

        // Without Tablet in Q3, Q4 is skipped: the resume still stops at Q5, unanswered.
        questions.QuestionDatabase(app).writableDatabase.run {
            update("questions", ContentValues().apply { put("answer", "1,3") }, "key=?", arrayOf("Q3"))
            delete("questions", "key=?", arrayOf("Q4"))
        }
        a = Robolectric.buildActivity(QuestionnaireActivity::class.java).setup().get()
        loaded(a)
        a.shows("How did you hear about this app?", 100)
        // Resuming only shows the question; it starts no other screen.
        assertNull(next())
    }

    @Test
    fun failedTokenAndQuestionFetchesOpenTheRestrictionScreen() {
        loadTexts()
        // With the stored token cleared and the API address pointing at a missing path, both the
        // token fetch and the question fetch fail.
        demoApi("token").set(null, null)
        ConfigStore.putString(app, "shiWVnin0lChZt4G6eFA", "$api/gone")
        loaded(Robolectric.buildActivity(QuestionnaireActivity::class.java).setup().get())
        // Newest first: the empty set, the failed fetch, the failed token.
        val started = generateSequence(::next).toList()
        assertEquals(listOf("GET_QUESTIONS_FAILED", "GET_QUESTIONS_FAILED", "TOKEN_FAILURE"), started.map { it.getStringExtra("error_event") })

        // started[2] is the TOKEN_FAILURE intent, and it opens the restriction screen with the
        // failure texts.
        val r = Robolectric.buildActivity(RestrictionActivity::class.java, started[2]).setup().get()
        assertEquals("Something went wrong", r.text(R.id.restrictionHeader))
        assertEquals(ConsentContent.failure!!.details, r.text(R.id.restrictionDetails))
        r.click(R.id.restrictionButton)
        // The restriction button opens the base-app activity that loadTexts stored.
        assertEquals("com.example.base.Main", next()?.component?.className)
    }
}
