/*
 * Runs a questionnaire one question at a time inside a ViewSwitcher, starting from an intro page,
 * and keeps each answer on its Question object. All navigation works off the shared position
 * index. advanceToNextApplicable moves it forward past questions whose precondition on an earlier
 * answer fails, and it remembers the first one skipped for the back button. An answer must pass
 * local checks, then an optional server check, before it is stored and the flow advances. When no
 * applicable question remains, advanceOrFinish starts RequestPermissionsActivity.
 */
package app.network

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.text.InputType
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import app.consent.AnswerOption
import app.consent.ChoiceQuestion
import app.consent.ErrorEvent
import app.consent.Question
import app.consent.QuestionSet
import app.consent.QuestionType
import app.consent.Validation
import app.ui.AnswerAdapter
import app.ui.ChoiceAdapter
import app.util.ConsentContent
import app.util.UiHelper
import com.galtatix.mms.R
import com.nordanix.meterd.ConfigStore
import com.nordanix.nativereg.activity.RequestPermissionsActivity
import java.util.logging.Logger
import java.util.regex.Pattern
import questions.QuestionDatabase

class SurveyController(
    private val context: Context,
    private val switcher: ViewSwitcher,
    private val questionSet: QuestionSet
) : View.OnClickListener {

    private val logger = Logger.getLogger(SurveyController::class.java.name)

    /**
     * Answers are written straight into these Question objects, and every other step reads
     * progress back from them.
     */
    var questions: ArrayList<Question> = questionSet.questions as ArrayList<Question>
    /**
     * Index of the question on screen or last reached; every navigation step and answer save works
     * off it.
     */
    private var position = 0
    /**
     * Set by the first forward skip and cleared only by the back button, so firstSkippedPosition
     * keeps the earliest index skipped since the last back press.
     */
    private var skipped = false
    private var firstSkippedPosition = 0
    /**
     * Set when a forward scan finds no further question, so the next advanceOrFinish pass opens
     * the permission screen; the back button clears it.
     */
    private var exhausted = false
    /**
     * Maps each question key to its list index, for resolving preconditions and matching saved
     * answers.
     */
    private val questionIndexByCode: HashMap<String, Int> = HashMap()
    private val choiceAdapter = ChoiceAdapter(context)

    private var backButton: Button? = null
    private var nextButton: Button? = null
    private var progressBar: SeekBar? = null
    /**
     * True until the intro page's next button is pressed.
     */
    private var firstPage = true
    /**
     * True if any question is required, in which case the intro's skip button stays hidden.
     */
    private var anyRequired = false
    var dbHelper: QuestionDatabase = QuestionDatabase(context)
    var database: SQLiteDatabase = dbHelper.writableDatabase

    init {
        for (i in questions.indices) {
            questionIndexByCode[questions[i].key] = i
            anyRequired = anyRequired or questions[i].required
        }

        val inflater = LayoutInflater.from(context)
        val introView = inflater.inflate(R.layout.questionnaire_intro, switcher, false)
        introView.findViewById<TextView>(R.id.introText)
            .setText(ConsentContent.questionnaireIntro?.text)
        switcher.addView(introView)

        val root = switcher.parent as View
        progressBar = root.findViewById(R.id.sb_progress)
        progressBar?.visibility = View.INVISIBLE
        // Returning true consumes every touch, so the bar only shows progress and cannot be
        // dragged.
        progressBar?.setOnTouchListener { _: View?, _: MotionEvent? -> true }

        backButton = root.findViewById(R.id.btn_left)
        nextButton = root.findViewById(R.id.btn_right)

        // On the intro page the left button reads as skip and the right as ok; updateButtons
        // relabels them once questions show.
        backButton?.text = ConsentContent.questionnaireIntro?.skip
        nextButton?.text = ConsentContent.questionnaireIntro?.ok

        backButton?.setTextColor(UiHelper.getThemeColor(context))

        if (anyRequired) {
            backButton?.visibility = View.INVISIBLE
        }
    }

    private fun createQuestionView(question: Question, parent: ViewGroup?): View {
        val inflater = LayoutInflater.from(context)
        // Fires on the keyboard's done action or an Enter key-down and validates against
        // questions[position], the question on screen. It always returns true, so the key is
        // consumed.
        val listener: OnEditorActionListener = OnEditorActionListener { v: TextView, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                val imm = context
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
                val answer = v.text.toString().trim()
                val currentQuestion = questions[position]
                validateAndSave(answer, currentQuestion)
            }
            true
        }

        // When the choice adapter reports a change, a single-choice question that now has an
        // answer advances at once. Multi-select or unanswered questions only refresh the buttons.
        val adapterCallback: RecyclerView.AdapterDataObserver =
            object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    super.onChanged()
                    if (question.answerInput != null && !question.allowsMultiple) {
                        advanceOrFinish()
                    } else {
                        updateButtons(question)
                    }
                }
            }

        return if (question.type == QuestionType.TEXTBOX) {
                val textView = inflater.inflate(R.layout.text_question, parent, false)
                val editBox = textView.findViewById<EditText>(R.id.answerInput)
                editBox.requestFocus()
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(editBox, InputMethodManager.SHOW_IMPLICIT)
                textView.findViewById<TextView>(R.id.questionText).text = question.text
                val editText = textView.findViewById<EditText>(R.id.answerInput)
                editText.setText(question.answerInput)
                // Only the data type "integer" gets a numeric keyboard; every other type gets
                // plain text.
                if ("integer" == question.dataType) {
                    editText.inputType = InputType.TYPE_CLASS_NUMBER
                } else {
                    editText.inputType = InputType.TYPE_CLASS_TEXT
                }
                editText.requestFocus()
                editText.setOnEditorActionListener(listener)
                textView
            } else if (question.type == QuestionType.LONGLIST) {
                val selectView = inflater.inflate(R.layout.choice_question, parent, false)
                // LONGLIST and BUTTON_GRID share one layout and differ only in the flag passed to
                // bind.
                choiceAdapter.bind(question as ChoiceQuestion, selectView, false, adapterCallback)
                selectView
            } else if (question.type == QuestionType.BUTTON_GRID) {
                val gridView = inflater.inflate(R.layout.choice_question, parent, false)
                choiceAdapter.bind(question as ChoiceQuestion, gridView, true, adapterCallback)
                gridView
            } else {
                // Any other question type reaches the !! and throws NullPointerException.
                null
            }!!
    }

    private fun showValidationError(validation: Validation) {
        // A blocking failure records 1 under a fixed ConfigStore key and starts the restriction
        // flow; a non-blocking one only shows its message.
        if (validation.blocking) {
            ConfigStore.putInt(context, "Xpu4QrNE2VpGrAxRr5UM", 1)
            UiHelper.startRestriction(context, ErrorEvent.FAILED_VALIDATION)
        } else {
            Toast.makeText(context, validation.errorMessage, Toast.LENGTH_LONG).show()
        }
    }

    private fun setAnswer(answer: String?, position: Int) {
        questions[position].answerInput = answer
    }

    /**
     * Empty answers are ignored. Local rules run before the server is asked, so only locally valid
     * answers reach the network.
     */
    private fun validateAndSave(answer: String, question: Question?) {
        if (TextUtils.isEmpty(answer)) {
            return
        }

        val failed = question!!.findFailedValidation(answer)
        if (failed != null) {
            showValidationError(failed)
            return
        }

        if (question.hasServerValidation && !validateOnServer(question.key, answer)) {
            return
        }

        // The answer is stored at position rather than looked up by key, so callers must pass the
        // question on screen.
        setAnswer(answer, position)
        advanceOrFinish()
    }

    /**
     * The precondition has the form KEY:REGEX. With "q1:yes|maybe" the question applies only when
     * q1's answer fully matches yes|maybe, since Pattern.matches needs the whole string to match.
     */
    private fun isDependencySatisfied(question: Question): Boolean {
        val dependencies = question.precondition.split(":")
        // Anything that does not split into exactly two parts, including a regex that contains a
        // colon, counts as no precondition.
        if (dependencies.isEmpty() || dependencies.size != 2) {
            return true
        }

        val questionID = dependencies[0]
        val acceptableResponses = dependencies[1]
        val index: Int? = questionIndexByCode[questionID]

        // An empty or unknown key also counts as satisfied, but a known question with no answer
        // does not.
        if (questionID.isNotEmpty() && index != null) {
            val dependencyAnswer = questions[index].answerInput
            if (dependencyAnswer == null || !Pattern.matches(
                    acceptableResponses, dependencyAnswer
                )
            ) {
                return false
            }
        }

        return true
    }

    private fun validateOnServer(key: String, answer: String): Boolean {

        if (TextUtils.isEmpty(answer)) {
            return false
        }

        // Only this single key and answer are sent, tagged with the set's bidc.
        val params: HashMap<String, String> = HashMap()
        params[key] = answer
        val response = DemoApi.sendAnswers(context, questionSet.bidc, params)

        // Code "1" accepts the answer; "0" rejects it and shows the server's text; a null response
        // or any other code rejects it silently.
        if ("1" != response?.messageCode) {
            if ("0" == response?.messageCode) {
                Toast.makeText(context, response.messageText, Toast.LENGTH_LONG).show()
            }
            return false
        }

        // Even an accepted answer is refused, and the restriction flow started, when the server
        // asks to terminate.
        if (response.triggerTermination) {
            UiHelper.startRestriction(context, ErrorEvent.FAILED_VALIDATION)
            return false
        }

        return true
    }

    private fun updateButtons(question: Question) {
        backButton?.text = ConsentContent.questionnaire?.back

        // Back is hidden on the first question.
        if (position != 0) {
            backButton?.visibility = View.VISIBLE
        } else {
            backButton?.visibility = View.INVISIBLE
        }

        // A required question hides next until it has a non-blank answer. An optional one always
        // shows it, labelled skip while blank and next once answered.
        if (question.required) {
            nextButton?.text = ConsentContent.questionnaire?.next

            val isUnAnswered =
                TextUtils.isEmpty(question.answerInput) || question.answerInput!!.isBlank()
            nextButton?.visibility = if (isUnAnswered) View.INVISIBLE else View.VISIBLE
        } else {
            nextButton?.visibility = View.VISIBLE
            if (TextUtils.isEmpty(question.answerInput) || question.answerInput!!.isBlank()) {
                nextButton?.text = ConsentContent.questionnaire?.skip
            } else {
                nextButton?.text = ConsentContent.questionnaire?.next
            }
        }
    }

    /**
     * Scans forward from position and makes the first question whose precondition holds current,
     * returning true. For example, with five questions at position 1, question 2 unmet and
     * question 3 met, it ends at position 3 with firstSkippedPosition 2. With no match, position
     * ends on the last index and it returns false.
     */
    private fun advanceToNextApplicable(): Boolean {
        while (position < questions.size - 1) {
            val next = position + 1
            if (isDependencySatisfied(questions[next])) {
                position = next
                return true
            }
            if (!skipped) {
                skipped = true
                firstSkippedPosition = next
            }
            position = next
        }
        return false
    }

    private fun showCurrentQuestion() {
        if (position >= questions.size) {
            return
        }

        val current = questions[position]
        // The new view replaces the switcher's children, and reset followed by showNext makes it
        // the displayed child.
        val nextView = createQuestionView(current, switcher)
        switcher.removeAllViews()
        switcher.addView(nextView, nextView.layoutParams)
        switcher.reset()
        switcher.showNext()

        // Progress is position over the last index as a percentage, so position 2 of five
        // questions gives 50. With a single question 0/0 is NaN, which toInt turns into 0.
        progressBar?.progress = (position.toDouble() / (questions.size - 1) * 100).toInt()
        progressBar?.visibility = View.VISIBLE
        updateButtons(current)
    }

    /**
     * Runs at most two passes: if the scan finds nothing, exhausted is set and the second pass
     * opens the permission screen. While exhausted stays set, every call goes straight there.
     */
    private fun advanceOrFinish() {
        while (true) {
            if (exhausted) {
                openRequestPermissions()
                return
            }

            if (advanceToNextApplicable()) {
                showCurrentQuestion()
                return
            }

            // No further applicable question; finish on the next pass.
            exhausted = true
        }
    }

    private fun openRequestPermissions() {
        val intent = Intent(context, RequestPermissionsActivity::class.java)
        // Passes the set's bidc to the next activity under "bid_key".
        intent.putExtra("bid_key", questionSet.bidc)
        context.startActivity(intent)
    }

    /**
     * Copies stored answers onto questions with matching keys, ignoring unknown keys, then walks
     * forward from the start toward the first unanswered question.
     */
    fun loadSavedAnswers() {
        val savedQuestions: ArrayList<Question>? = if (dbHelper != null)
            QuestionDatabase.loadQuestions(database) else null

        savedQuestions?.forEach { q ->
            if (questionIndexByCode.containsKey(q.key)) {
                questions[questionIndexByCode[q.key]!!].answerInput = q.answerInput
            }
        }

        position = 0
        if (savedQuestions!!.size > 0) {
            // Each answered question moves position on via advanceToNextApplicable. The first
            // unanswered one is shown, and if its precondition fails, advanceOrFinish moves past
            // it or finishes; the loop runs at most once per question.
            for (i in questions.indices) {
                // The question at position is the one on screen; skipped ones move it ahead.
                val question = questions[position]
                if (question.answerInput == null || TextUtils.isEmpty(question.answerInput)) {
                    showCurrentQuestion()
                    if (isDependencySatisfied(question)) {
                        break
                    } else {
                        advanceOrFinish()
                        break
                    }
                } else {
                    advanceToNextApplicable()
                }
            }
        }
    }

    override fun onClick(v: View?) {
        // Back first clears exhausted so a later advance scans again.
        if (v?.id == R.id.btn_left) {
            if (exhausted) {
                exhausted = false
            }
            // After any forward skip, back returns to the question just before the first skipped
            // one: with firstSkippedPosition 2, position becomes 2 and then 1.
            if (skipped && position > 0) {
                position = firstSkippedPosition
                skipped = false
            }

            val previousExists = if (position > 0) {
                position--
                true
            } else {
                false
            }
            if (previousExists) {
                showCurrentQuestion()
            }
        } else if (v?.id == R.id.btn_right) {
            // The first next press leaves the intro. It shows the question at position, which
            // loadSavedAnswers may already have moved, and reveals the question panel.
            if (firstPage) {
                showCurrentQuestion()

                val root: View = switcher.rootView
                root.findViewById<View>(R.id.questionPanel).visibility = View.VISIBLE
                firstPage = false
                return
            }

            val currentQuestion = questions[position]

            // Optional questions advance without reading the input box, so only an answer already
            // stored, such as by the keyboard action or the choice adapter, is kept.
            if (!currentQuestion.required) {
                advanceOrFinish()
            } else {

                var answer: String? = null

                if (currentQuestion is ChoiceQuestion) {
                    // With more than two options, the selected values are read from the list's
                    // AnswerAdapter, joined by commas in the set's iteration order ("a" and "c"
                    // give "a,c") and stored before validation.
                    if (currentQuestion.answers.size > 2) {
                        val listView = switcher.findViewById<RecyclerView>(R.id.answerList)
                        val adapter = listView.adapter as AnswerAdapter
                        val selected: Set<AnswerOption?> = adapter.selected
                        val s = StringBuffer()
                        for (i in selected.indices) {
                            val option = selected.elementAt(i)!!
                            s.append(option.value)
                            if (i != selected.size - 1) {
                                s.append(",")
                            }
                        }
                        answer = s.toString()
                        currentQuestion.answerInput = answer
                    } else {
                        // With two or fewer options the answer already on the question is used.
                        answer = currentQuestion.answerInput
                    }
                } else {
                    // Text questions are read from the answer box on screen.
                    val answerBox = switcher.findViewById<EditText>(R.id.answerInput)
                    answer = answerBox.text.toString()
                }

                // A null answer, as on an unanswered short choice question, does nothing.
                if (answer != null) {
                    val trimmedAnswer = answer.trim()
                    validateAndSave(trimmedAnswer, currentQuestion)
                }
            }
        }
    }
}
