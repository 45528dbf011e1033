/*
 * Shows the consent overview screen. Each resume puts up a progress dialog and checks the shared
 * ConsentContent.overview every 70 ms until it has a title. It then fills the header, details,
 * toolbar and next button, using the theme color and putting the app label in place of the
 * *app_name* placeholder. The next button opens ConsentActivity. The alertDialog field is shared
 * between onResume, which shows the dialog, and showContent, which closes it.
 */
package com.nordanix.nativereg.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.util.ConsentContent
import app.util.UiHelper
import com.galtatix.mms.R
import java.util.logging.Logger

class OverviewActivity: Activity() {

    companion object {

        private val logger: Logger = Logger.getLogger(OverviewActivity::class.java.name)

        /**
         * Reached from the delayed callback in loadContent, so each retry runs the same title
         * check again.
         */
        private fun retryLoad(activity: OverviewActivity) {
            activity.loadContent()
        }

        private fun openConsent(activity: OverviewActivity, view: View) {
            val intent = Intent(activity, ConsentActivity::class.java)
            activity.startActivity(intent)
        }

    }

    // Alert Dialog
    private var alertDialog: AlertDialog? = null

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        setContentView(R.layout.activity_overview)
    }

    override fun onResume() {

        super.onResume()

        // A new progress dialog is built and shown on every resume, replacing any earlier one;
        // showContent dismisses it once the content has a title.
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)

        builder.setView(R.layout.dialog_progress)

        alertDialog?.dismiss()
        alertDialog = builder.create()
        alertDialog?.show()

        // The content may already be ready, in which case showContent runs at once and closes the
        // dialog just shown.
        loadContent()
    }

    private fun showContent() {
        val content = ConsentContent.overview
        val color = UiHelper.getThemeColor( this )

        val appName : String = applicationInfo.loadLabel( packageManager ).toString()
        // Placeholder in the texts that is replaced by the app name
        var forbiddenPattern : String = "\\*app_name\\*"
        // The Kotlin literal "\\*app_name\\*" holds \*app_name\*, and stripping the backslashes
        // leaves *app_name*. String.replace then matches this literally, so "Welcome to
        // *app_name*" becomes "Welcome to " followed by the app label.
        forbiddenPattern = forbiddenPattern.replace( "\\", "")

        val welcomeTextView : TextView = findViewById( R.id.tv_header )
        val welcomeDetailsTextView : TextView = findViewById( R.id.tv_details )
        val nextButton : Button = findViewById( R.id.btn_right )
        val toolbar : Toolbar = findViewById( R.id.tb_title )
        val skipButton : Button = findViewById( R.id.btn_left )
        val progressBar : SeekBar = findViewById( R.id.sb_progress )

        // The overview is a single page, so the progress seek bar and the skip button are hidden
        // and only next is offered.
        progressBar.visibility = View.INVISIBLE
        skipButton.visibility = View.INVISIBLE

        // loadContent only calls this once overview has a non-empty title, so on that path
        // overview is not null and the !! holds.
        nextButton.text = content?.next!!
        nextButton.setTextColor( color )
        nextButton.setOnClickListener { view ->
            openConsent(this, view)
        }

        welcomeTextView.text = content.header.replace( forbiddenPattern, appName )
        welcomeDetailsTextView.text = content.details.replace( forbiddenPattern, appName )
        toolbar.title = content.title
        toolbar.setBackgroundColor( color )

        // Dismiss the loading dialog
        val showing : Boolean = alertDialog?.isShowing!!
        // The title check repeats the condition from loadContent, so on the normal path the dialog
        // closes as soon as the texts are set.
        if ( showing
            && !TextUtils.isEmpty( content.title ) ) {
            alertDialog?.dismiss()
        }

    }

    private fun loadContent() {

        val content = ConsentContent.overview

        // Content not available yet, try again shortly
        if ( TextUtils.isEmpty( content?.title ) ) {

            // Handler() binds to the looper of the calling thread, which is the main thread here,
            // so the retry after 70 ms also runs on the UI thread and may touch views.
            Handler().postDelayed(
                { retryLoad( this ) },
                70)

            return

        }

        showContent()

    }

}
