/*
 * Tests of the survey logic beneath the screens. They cover DemoApi's token renewal and question
 * parsing against the stub, and SurveyController's precondition branching and back navigation on a
 * small hand-made set. They also check the escaped XML that ResponsePostTask and
 * ResponseSubmitTask send, that a submit reply must carry valid_bidc, and that the stored id comes
 * from the reply's message text.
 */
package app.network

import app.consent.ChoiceQuestion
import app.consent.Question
import app.consent.QuestionType
import app.util.ConsentContent
import com.galtatix.mms.R
import com.nordanix.meterd.ConfigStore
import com.nordanix.nativereg.activity.QuestionnaireActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import support.StubSupport
import java.net.URLEncoder
import javax.xml.parsers.DocumentBuilderFactory

@RunWith(RobolectricTestRunner::class)
class SurveyRulesTest {

    @Test
    fun tokenIsRenewedAnHourBeforeExpiryAndTheQuestionSetIsParsed() {
        loadTexts()
        val token = demoApi("token")
        val expiry = demoApi("tokenExpiryTime")
        val old = token.get(null)
        // An expiry just in the past makes getQuestions fetch a new token before it loads the set.
        expiry.set(null, System.currentTimeMillis() - 1)
        val set = DemoApi.getQuestions(app).single()
        val fresh = token.get(null)
        assertNotEquals(old, fresh)
        // expires_in 86400 s, less one hour
        assertEquals(System.currentTimeMillis() + 82_800_000.0, (expiry.get(null) as Long).toDouble(), 5_000.0)
        DemoApi.getQuestions(app)
        // While the token is still valid, the next fetch keeps the same token object.
        assertSame(fresh, token.get(null))

        val (q1, q2, q3, q4, q5) = set.questions
        assertEquals(listOf("How old are you?", "integer", true), listOf(q1.text, q1.dataType, q1.hasServerValidation))
        // validations in document order: the first that fails is reported
        assertEquals("Please enter your age in years", q1.findFailedValidation("abc")!!.errorMessage)
        assertTrue(q1.findFailedValidation("15")!!.blocking)
        assertNull(q1.findFailedValidation("25"))
        q2 as ChoiceQuestion
        assertEquals(QuestionType.BUTTON_GRID, q2.type)
        assertEquals(listOf("1" to "Male", "2" to "Female"), q2.answers.map { it.value to it.displayTxt })
        // An answer object is not equal to its bare value string.
        assertFalse(q2.answers[0].equals("1"))
        assertEquals(listOf(QuestionType.LONGLIST, true, 4), listOf(q3.type, q3.allowsMultiple, (q3 as ChoiceQuestion).answers.size))
        // The precondition is a regex over Q3's comma-separated values. It matches when 2 is any
        // one of them, so "1,3,2" matches and "1,3" does not.
        assertEquals("Q3:(.*,)?2(,.*)?", q4.precondition)
        assertEquals(listOf(false, false), listOf(q4 is ChoiceQuestion, q5.required))
    }

    @Test
    fun preconditionsPickTheNextQuestionAndBackLandsBeforeTheFirstSkipped() {
        // In the set, B needs A to be 1 or 2, C needs A to be 2, D's rule has an extra colon, and
        // E names a key that no question has.
        val q = { k: String, pre: String -> "<question key='$k' text='$k' type='TEXTBOX' required='true' precondition='$pre'/>" }
        val xml = "<questionsets><questionset bidc='9'>" + q("A", "") + q("B", "A:1|2") + q("C", "A:2") +
            q("D", "A:1:2") + q("E", "Z:1") + "</questionset></questionsets>"
        val a = Robolectric.buildActivity(QuestionnaireActivity::class.java).create().get()
        val c = SurveyController(a, a.findViewById(R.id.vs_questions), QuestionParser.parseQuestions(xml.byteInputStream())[0])
        a.findViewById<android.view.View>(R.id.btn_left).setOnClickListener(c)
        a.findViewById<android.view.View>(R.id.btn_right).setOnClickListener(c)
        a.click(R.id.btn_right)
        a.answer("12") // B and C need the whole answer to match; D's malformed rule holds
        // B and C are skipped, so D is shown at index 3, which gives 75.
        a.shows("D", 75)
        a.click(R.id.btn_left)
        // Back from D lands on A, the question before the first skipped one.
        a.shows("A", 0)
        // 2 matches both B's 1|2 and C's 2, so both are asked in turn.
        a.answer("2")
        a.shows("B", 25)
        a.answer("b")
        a.shows("C", 50)
        a.answer("c")
        a.answer("d") // an unknown key holds
        a.shows("E", 100)
        a.answer("e")
        // Finishing the last question starts the next screen with the set's bid 9.
        assertEquals("9", next()?.getStringExtra("bid_key"))
    }

    @Test
    fun answersAndResponsesGoOutAsEscapedXml() {
        loadTexts()
        val bidc = DemoApi.getQuestions(app)[0].bidc
        val token = demoApi("token").get(null) as String
        // The server reads the answer back unescaped, so Q4's rule accepts it.
        val post = ResponsePostTask(app, "$api/demoValidation", token, bidc, hashMapOf("Q4" to "Tab 'S' Pro", "a\"<b>" to "&<>"))
        post.run()
        assertEquals("1", post.result.messageCode)

        ConsentContent.consent!!.checkboxes[0].checked = true
        // The value stored under this key becomes the version attribute, 7 here.
        ConfigStore.putString(app, "KXU8rrXAoro1WgGvIJ2F", "7")
        val submit = ResponseSubmitTask(app, "$api/Demos", bidc, listOf(Question("Q<1", "a&b")), token)
        submit.status = "1"
        submit.ppVersion = ConsentContent.privacyPolicy!!.version
        submit.tosVersion = ConsentContent.termsOfService!!.version
        val xml = ResponseSubmitTask::class.java.getDeclaredMethod("buildXml").apply { isAccessible = true }.invoke(submit)
        // Attributes appear in the order bidc, pp_ver, tos_ver, status, version. Markup characters
        // in keys and answers are escaped, and each consent checkbox adds a response of 1 when
        // ticked and 0 otherwise.
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><responses bidc=\"$bidc\" pp_ver=\"1.0\" tos_ver=\"1.0\"" +
            " status=\"1\" version=\"7\"><response key=\"Q&lt;1\">a&amp;b</response><response key=\"consent_terms\">1</response>" +
            "<response key=\"consent_marketing\">0</response></responses>", xml)
        submit.run()
        assertEquals("P$bidc", ConfigStore.getId(app))
        // The body is read as its declaration says; the reply carries the answer URL-encoded.
        val port = StubSupport.serve { body ->
            val answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(body.inputStream())
                .getElementsByTagName("response").item(0).textContent
            "{\"MessageCode\":\"valid_bidc\",\"MessageText\":\"${URLEncoder.encode(answer, "UTF-8")}\"}"
        }
        // Zoë is not ASCII, so it comes back intact only if the body's bytes match the encoding
        // the body declares.
        ResponseSubmitTask(app, "http://127.0.0.1:$port/", bidc, listOf(Question("Q1", "Zoë")), token).run()
        assertEquals(URLEncoder.encode("Zoë", "UTF-8"), ConfigStore.getId(app))
        // a reply other than valid_bidc counts as refused
        assertNull(ResponseSubmitTask(app, "$api/Demos", "1", listOf(), token).also { it.run() }.result)
    }
}
