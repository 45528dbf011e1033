/*
 * Shows the failure header and details from ConsentContent on a screen that Back cannot leave; its
 * only exit is an OK button that opens the base app through UiHelper.
 */
package com.nordanix.nativereg.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.util.ConsentContent
import app.util.UiHelper
import com.galtatix.mms.R

class RestrictionActivity : FragmentActivity() {

    private fun launchNextScreen(activity: RestrictionActivity, view: View) {
        activity.startActivity(UiHelper.createBaseAppIntent(activity.applicationContext))
    }

    /**
     * Empty body so Back cannot leave the failure screen.
     */
    override fun onBackPressed() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restriction)
        val errorMessage = ConsentContent.failure
        findViewById<TextView>(R.id.restrictionHeader).text = errorMessage?.header
        findViewById<TextView>(R.id.restrictionDetails).text = errorMessage?.details
        val btnOk = findViewById<Button>(R.id.restrictionButton)
        // Same theme color that UiHelper supplies for the permissions screen's buttons and
        // toolbar.
        val color = UiHelper.getThemeColor(this)
        btnOk.setBackgroundColor(color)
        btnOk.setOnClickListener { view -> launchNextScreen(this, view) }
    }
}
