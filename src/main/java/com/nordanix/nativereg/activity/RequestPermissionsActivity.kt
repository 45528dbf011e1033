/*
 * Shows the permissions consent screen, filled from ConsentContent texts, and on agree validates
 * the stored answers with a server request before starting the Meter activity. onCreate fills the
 * screen; a missing bid key or missing texts opens the restriction screen instead. onClick opens a
 * progress dialog and runs isAlreadyValidated on a worker thread, which skips the network when a
 * validated flag is already stored. Success schedules launchMeter half a second later; failure
 * reveals the dialog's message and OK button, and a click on OK repeats the check through
 * retryValidation. Decline hands over to the base app and finishes.
 */
package com.nordanix.nativereg.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.network.DemoApi
import app.consent.ErrorEvent
import app.util.CacheRecord
import app.util.ConsentContent
import app.util.UiHelper
import com.galtatix.mms.R
import com.nordanix.meterd.ConfigStore
import com.nordanix.meterd.Meter
import questions.QuestionDatabase
import java.io.IOException
import java.util.logging.Logger

class RequestPermissionsActivity : Activity(), View.OnClickListener {

    private var agreeButton: Button? = null
    private var declineButton: Button? = null
    private var dbHelper: QuestionDatabase? = null
    private var database: SQLiteDatabase? = null
    /**
     * Bid key from the launch intent; requestValidation uses it only when ConfigStore holds no id.
     */
    private var bidKey: String? = null
    private val logger = Logger.getLogger(RequestPermissionsActivity::class.java.name)
    /**
     * ConfigStore key for the validated flag; a stored 1 lets isAlreadyValidated return true
     * without a request.
     */
    private val KEY_IS_VALIDATED = "v6IZcjzKAD5Krtu0qxCt"

    /**
     * Moves the dialog from its waiting state to its message state, the reverse of the first half
     * of retryValidation. It touches views, so callers post it through runOnUiThread.
     */
    private fun showDialogContent(dialog: AlertDialog) {
        val btnOk = dialog.findViewById<Button>(R.id.okButton)!!
        val progressBar = dialog.findViewById<ProgressBar>(R.id.sb_progress)!!
        val icon = dialog.findViewById<ImageView>(R.id.statusIcon)!!
        val header = dialog.findViewById<TextView>(R.id.dialogHeader)!!
        val title = dialog.findViewById<TextView>(R.id.dialogTitle)!!
        val details = dialog.findViewById<TextView>(R.id.dialogDetails)!!
        progressBar.visibility = View.INVISIBLE
        icon.visibility = View.VISIBLE
        btnOk.visibility = View.VISIBLE
        header.visibility = View.VISIBLE
        title.visibility = View.VISIBLE
        details.visibility = View.VISIBLE
    }

    /**
     * Starts Meter only when UiHelper.runCheck accepts the id from ConfigStore; before that it
     * writes a CacheRecord of the id and base app package, then drops the question table.
     */
    private fun launchMeter(activity: RequestPermissionsActivity) {
        val bidKey = ConfigStore.getId(activity)
        val runResult = UiHelper.runCheck(activity, bidKey)
        if (runResult) {
            val baseAppPackage = ConfigStore.getString(activity, "base_app_package")
            try {
                CacheRecord.saveToDisk(CacheRecord(bidKey, baseAppPackage), activity)
                // dbHelper is only a presence check; the database field passed on is set beside it
                // in onCreate.
                activity.dbHelper?.let {
                    QuestionDatabase.dropTable(activity.database)
                }
            } catch (e: IOException) {
                // The meter is started even if the record could not be saved
            }
            activity.startActivity(Intent(activity, Meter::class.java))
        }
    }

    /**
     * Puts the dialog back into its waiting state, then runs the same background check as onClick,
     * so a failed attempt can be retried any number of times.
     */
    private fun retryValidation(
        activity: RequestPermissionsActivity,
        dialog: AlertDialog,
        view: View?
    ) {
        val btnOk = dialog.findViewById<Button>(R.id.okButton)!!
        val progressBar = dialog.findViewById<ProgressBar>(R.id.sb_progress)!!
        val icon = dialog.findViewById<ImageView>(R.id.statusIcon)!!
        val header = dialog.findViewById<TextView>(R.id.dialogHeader)!!
        val title = dialog.findViewById<TextView>(R.id.dialogTitle)!!
        val details = dialog.findViewById<TextView>(R.id.dialogDetails)!!
        progressBar.visibility = View.VISIBLE
        icon.visibility = View.INVISIBLE
        btnOk.visibility = View.INVISIBLE
        header.visibility = View.INVISIBLE
        title.visibility = View.INVISIBLE
        details.visibility = View.INVISIBLE
        // The request runs off the UI thread; the outcome is shown back on it.
        Thread {
            // May block on the network inside requestValidation, so it must stay off the UI
            // thread.
            val validated = activity.isAlreadyValidated(activity)
            activity.runOnUiThread {
                if (validated)
                    activity.scheduleLaunch()
                else {
                    showDialogContent(dialog)
                }
            }
        }.start()
    }

    /**
     * Returns true only when messageCode equals DemoApi.getValidBidcKey(); then the validated flag
     * and messageText are stored, so later calls skip the request. A null response returns false
     * and the dialog shows its message; triggerTermination also opens the restriction screen for
     * FAILED_VALIDATION.
     */
    private fun requestValidation(): Boolean {
        // answers stays null when no database helper exists.
        val answers = if(dbHelper != null) QuestionDatabase.loadQuestions(database) else null
        // The id in ConfigStore wins; the intent's bid key is the fallback.
        val bidKey = if (ConfigStore.getId(this) != null) ConfigStore.getId(this) else this.bidKey
        // Either version is null when ConsentContent holds no such document.
        val ppVersion = ConsentContent.privacyPolicy?.version
        val tosVersion = ConsentContent.termsOfService?.version
        val validationResponse = DemoApi.sendResponses(this, bidKey, answers, "1", ppVersion, tosVersion)

        if (validationResponse == null) {
            return false
        }

        if (validationResponse.messageCode == DemoApi.getValidBidcKey()) {
            ConfigStore.putInt(this, KEY_IS_VALIDATED, 1)
            ConfigStore.putString(this, "VjJQHX7nKOAWld1LCXfp", validationResponse.messageText)
            return true
        } else if (validationResponse.triggerTermination) {
            UiHelper.startRestriction(this, ErrorEvent.FAILED_VALIDATION)
            return false
        }
        return false
    }

    /**
     * Any stored value other than 1 falls through to a fresh request.
     */
    private fun isAlreadyValidated(context: Context): Boolean {
        if (ConfigStore.getInt(context, KEY_IS_VALIDATED) == 1) {
            return true
        }

        return requestValidation()
    }

    /**
     * Handler() binds to the calling thread's looper; callers invoke this from runOnUiThread, so
     * launchMeter runs on the main thread 500 ms later.
     */
    private fun scheduleLaunch() {
        val handler = Handler()
        handler.postDelayed({
            launchMeter(this)
        }, 500)
    }

    /**
     * Empty body keeps Back from leaving the screen; the user must agree or decline.
     */
    override fun onBackPressed() {
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.agreeButton -> {
                val builder = AlertDialog.Builder(this)
                builder.setView(R.layout.submit_dialog)
                val dialog = builder.create()
                // Outside touches no longer dismiss the dialog; Back still can, since
                // setCancelable keeps its default.
                dialog.setCanceledOnTouchOutside(false)
                // show() must come before the findViewById calls below, because an AlertDialog
                // installs its custom view only when shown, and the !! would throw on null.
                dialog.show()
                val texts = ConsentContent.submitError
                val color = UiHelper.getThemeColor(this)
                val progressBar = dialog.findViewById<ProgressBar>(R.id.sb_progress)!!
                progressBar.indeterminateDrawable
                    .setColorFilter(color, PorterDuff.Mode.SRC_IN)
                val header = dialog.findViewById<TextView>(R.id.dialogHeader)!!
                val title = dialog.findViewById<TextView>(R.id.dialogTitle)!!
                val details = dialog.findViewById<TextView>(R.id.dialogDetails)!!
                header.text = texts?.header
                title.text = texts?.title
                details.text = texts?.details
                val icon = dialog.findViewById<ImageView>(R.id.statusIcon)!!
                val btnOk = dialog.findViewById<Button>(R.id.okButton)!!
                btnOk.text = texts?.okBtn
                // Hidden while the progress bar runs; showDialogContent reveals it after a
                // failure.
                btnOk.visibility = View.INVISIBLE
                btnOk.setBackgroundColor(color)
                btnOk.setTextColor(ContextCompat.getColor(this, android.R.color.white))
                // OK retries the validation rather than closing the dialog.
                btnOk.setOnClickListener { view ->
                    retryValidation(this, dialog, view)
                }
                // The request runs off the UI thread, so the progress bar shows meanwhile.
                Thread {
                    val validated = isAlreadyValidated(this)
                    runOnUiThread {
                        if (validated)
                            scheduleLaunch()
                        else
                            showDialogContent(dialog)
                    }
                }.start()
            }
            R.id.declineButton -> {
                // Decline opens the base app and closes this screen without sending anything.
                startActivity(UiHelper.createBaseAppIntent(activity = this))
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_permissions)
        dbHelper = QuestionDatabase(this)
        // Opened once here; requestValidation reads the questions from it and launchMeter drops
        // its table.
        database = dbHelper!!.writableDatabase
        bidKey = intent.getStringExtra("bid_key")
        val texts = ConsentContent.permissions

        // An empty or null bid key, or missing texts, opens the restriction screen for
        // GET_QUESTIONS_FAILED; execution continues past finish(), which is why texts is read with
        // ?. below.
        if (TextUtils.isEmpty(bidKey) || texts == null) {
            UiHelper.startRestriction(this, ErrorEvent.GET_QUESTIONS_FAILED)
            finish()
        }

        val color = UiHelper.getThemeColor(this)

        agreeButton = findViewById(R.id.agreeButton)
        declineButton = findViewById(R.id.declineButton)

        agreeButton?.text = texts?.next
        declineButton?.text = texts?.cancel

        agreeButton?.setOnClickListener(this)
        declineButton?.setOnClickListener(this)

        agreeButton?.setBackgroundColor(color)
        val appName = ConfigStore.getString(this, "base_app_name")
        // Placeholder in the texts that stands for the base app's name
        val appNameDescripter = "\\*app_name\\*"
        // Removing the backslashes gives the literal *app_name*; String.replace matches plain
        // text, not a regex, so with appName "Foo" the text "Open *app_name* now" becomes "Open
        // Foo now".
        val quotedAppNameDescripter = appNameDescripter.replace("\\", "")

        findViewById<TextView>(R.id.permissionsHeader).text = texts?.header
        findViewById<TextView>(R.id.permissionsDetails).text =
            texts?.details?.replace(quotedAppNameDescripter, appName!!)
        findViewById<TextView>(R.id.permissionsStep1).text =
            texts?.step1?.replace(quotedAppNameDescripter, appName!!)
        findViewById<TextView>(R.id.permissionsStep2).text =
            texts?.step2?.replace(quotedAppNameDescripter, appName!!)
        findViewById<TextView>(R.id.permissionsStep3).text =
            texts?.step3?.replace(quotedAppNameDescripter, appName!!)

        val toolbar = findViewById<Toolbar>(R.id.tb_title)
        toolbar.title = texts?.title
        toolbar.setBackgroundColor(color)
    }
}
