/*
 * Shows a questionnaire whose questions are fetched off the main thread and handed to a
 * SurveyController, which drives the ViewSwitcher and both bottom buttons. onResume starts the
 * fetch, with a progress dialog, only while no controller exists. The result is posted back to the
 * main thread after 300 ms. There the first question set builds the controller, or, if nothing
 * usable came back, a restriction screen is started for GET_QUESTIONS_FAILED. On each pause the
 * answers are written to the controller's questions table in one transaction, and on destroy the
 * controller's database helper is closed.
 */
package com.nordanix.nativereg.activity

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.ViewSwitcher
import androidx.appcompat.widget.Toolbar
import app.consent.ErrorEvent
import app.consent.Question
import app.consent.QuestionSet
import app.network.DemoApi
import app.network.SurveyController
import app.util.ConsentContent
import app.util.UiHelper
import com.galtatix.mms.R

open class QuestionnaireActivity : Activity() {

    // Questions
    private var viewSwitcher: ViewSwitcher? = null

    // Controller of the shown question set
    private var questionController: SurveyController? = null

    // Progress bar
    private var progressBar : SeekBar? = null

    override fun onCreate(savedInstance: Bundle?) {

        super.onCreate(savedInstance)
        setContentView(R.layout.activity_questionnaire)

        val color = UiHelper.getThemeColor( this )

        viewSwitcher = findViewById( R.id.vs_questions )

        progressBar = findViewById(R.id.sb_progress)
        if ( progressBar != null ) {
            // SRC_IN keeps each drawable's shape but paints it in the theme color, so the track
            // and the thumb are tinted alike. findViewById returns null when the layout lacks the
            // view, hence the guard.
            progressBar?.getProgressDrawable()?.setColorFilter(
                color,
                PorterDuff.Mode.SRC_IN )
            progressBar?.getThumb()?.setColorFilter(
                color,
                PorterDuff.Mode.SRC_IN )
        }

        val manageButtons : LinearLayout = findViewById( R.id.ll_bottom_toolbar )
        // Hidden until showQuestions runs, so the buttons cannot be pressed before the controller
        // is attached as their listener.
        manageButtons.visibility = View.INVISIBLE

        val nextButton : Button = findViewById(R.id.btn_right)
        val skipButton : Button = findViewById(R.id.btn_left)

        nextButton.text = ConsentContent.questionnaireIntro?.ok
        nextButton.setTextColor( color )
        skipButton.text = ConsentContent.questionnaireIntro?.skip

        val toolbar : Toolbar = findViewById(R.id.tb_title)
        toolbar.title = ConsentContent.questionnaire?.title
        toolbar.setBackgroundColor( color )

    }

    override fun onResume() {
        super.onResume()

        // The controller is created only in showQuestions, so it stays null until a fetch has
        // finished. On later resumes this block is skipped.
        if ( questionController == null ) {

            val uiThread: Handler = Handler( Looper.getMainLooper() )
            val dialog : Dialog = UiHelper.showProgressDialog( this )

            // DemoApi.getQuestions runs on this worker thread, and only showQuestions, posted
            // through uiThread, touches views.
            Thread {
                loadQuestions(this, uiThread, dialog )
            }.start()

        }

        // On the first resume the controller is still null here, so showQuestions loads the saved
        // answers itself once it has built the controller.
        questionController?.loadSavedAnswers()

    }

    override fun onDestroy() {
        super.onDestroy()
        questionController?.dbHelper?.close()
    }

    override fun onPause() {

        super.onPause()

        if (questionController == null ) return

        val db : SQLiteDatabase? = questionController?.database
        db?.beginTransaction()
        var value: Long?
        val iter = questionController?.questions?.iterator()

        while (iter?.hasNext()!!) {

            val q: Question = iter.next()

            // A non-empty answer is inserted by key, and on a constraint conflict the existing row
            // is replaced. An empty answer deletes any stored row for that key, so clearing an
            // answer also removes it from the table.
            if (!TextUtils.isEmpty(q.answerInput) ) {

                val cv : ContentValues = ContentValues()
                cv.put("key", q.key)
                cv.put("answer", q.answerInput)

                value = ( questionController
                    ?.database
                    ?.insertWithOnConflict("questions", null, cv, SQLiteDatabase.CONFLICT_REPLACE) )

                // Throws when there is no database
                value!!

            } else {

                val affectedRows = ( questionController
                    ?.database
                    ?.delete("questions", "key=?", arrayOf(q.key)) )

                // Throws when there is no database
                affectedRows!!

            }

        }

        // Marking success before endTransaction commits all the inserts and deletes together.
        // Without it, endTransaction rolls them back.
        db?.setTransactionSuccessful()
        db?.endTransaction()

        val rows : Cursor? = questionController?.database?.rawQuery("SELECT * FROM questions", null)

        rows?.getCount()

        rows?.close()

    }

    companion object {

        private fun loadQuestions(
            activity: QuestionnaireActivity,
            uiThread: Handler,
            dialog : Dialog ) {

            var questions : List<QuestionSet> = DemoApi.getQuestions( activity )

            // Posting to uiThread moves the result back to the main thread, 300 ms later, because
            // views may only be changed there.
            uiThread.postDelayed( {
                showQuestions(questions, activity, dialog )
            }, 300 )

        }

        private fun showQuestions(
            questionSet: List<QuestionSet>,
            activity: QuestionnaireActivity,
            dialog : Dialog ) {

            // Only the first question set is used. An empty list, or a first set without
            // questions, counts as a failed fetch.
            if ( questionSet.isNotEmpty()
                && questionSet[0].questions.isNotEmpty() ) {

                activity
                    .questionController = SurveyController(
                        activity,
                        activity.viewSwitcher!!,
                        questionSet[0] )

                activity.questionController?.loadSavedAnswers()

            } else {

                UiHelper.startRestriction(
                    activity, ErrorEvent.GET_QUESTIONS_FAILED )

            }

            // Runs on both branches, so the dialog closes and the buttons become visible even
            // after a failed fetch. In that case questionController is null and the buttons get a
            // null listener.
            dialog.cancel()

            val manageButtons : LinearLayout = activity.findViewById( R.id.ll_bottom_toolbar )
            manageButtons.visibility = View.VISIBLE

            val nextButton : Button = activity.findViewById(R.id.btn_right)
            val skipButton : Button = activity.findViewById(R.id.btn_left)

            // The same SurveyController instance handles clicks on both next and skip, which
            // requires it to be a View.OnClickListener.
            nextButton.setOnClickListener(activity.questionController)
            skipButton.setOnClickListener(activity.questionController)

        }

    }

}
