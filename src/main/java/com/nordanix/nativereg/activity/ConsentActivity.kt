/*
 * Builds the consent screen from the shared ConsentContent.consent model: title, header and footer
 * texts, one checkbox for each entry shown for the stored country, privacy and terms links, and
 * agree and decline buttons. Each checkbox writes its state straight back into the model, so
 * areRequiredChecked sees the current ticks when agree is pressed. Agree opens
 * QuestionnaireActivity only if that check passes; otherwise it shows the consent's error text as
 * a toast. Decline starts the base app and finishes this screen.
 */
package com.nordanix.nativereg.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import app.consent.ErrorEvent
import app.util.ConsentContent
import app.util.PrivacyPolicySpan
import app.util.TermsSpan
import app.util.UiHelper
import com.galtatix.mms.R

class ConsentActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consent)
        val consent = ConsentContent.consent
        // Without consent texts the restriction screen is shown, as for missing permission texts.
        if (consent == null) {
            UiHelper.startRestriction(this, ErrorEvent.GET_QUESTIONS_FAILED)
            // The return stops setup before any step reads the null consent.
            finish()
            return
        }
        // One theme color tints both the toolbar and the agree button.
        val color = UiHelper.getThemeColor(this)

        val toolbar = findViewById<Toolbar>(R.id.tb_title)
        toolbar.title = consent.title
        toolbar.setBackgroundColor(color)
        findViewById<TextView>(R.id.consentHeader).text = consent.header
        findViewById<TextView>(R.id.consentFooter).text = consent.footer

        // One box per checkbox shown for the stored country; ticking it updates the model.
        val boxes = findViewById<LinearLayout>(R.id.consentCheckboxes)
        consent.checkboxes.filter { it.isShown(this) }.forEach { checkbox ->
            val box = CheckBox(this)
            box.text = checkbox.text
            box.isChecked = checkbox.checked
            box.setOnCheckedChangeListener { _, checked -> checkbox.checked = checked }
            boxes.addView(box)
        }

        val pp = getString(R.string.privacy_policy_text)
        val tos = getString(R.string.terms_of_service_text)
        // The three spaces sit between the two labels, and the terms span is measured from the
        // end. With pp "Privacy" (7 chars) and tos "Terms" (5 chars), the string is 15 long, so
        // the spans cover 0..7 and 10..15.
        val links = SpannableString("$pp   $tos")
        links.setSpan(PrivacyPolicySpan(this), 0, pp.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        links.setSpan(TermsSpan(this), links.length - tos.length, links.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val linksView = findViewById<TextView>(R.id.consentLinks)
        linksView.text = links
        // Without LinkMovementMethod the clickable spans would not react to taps.
        linksView.movementMethod = LinkMovementMethod.getInstance()

        val agreeButton = findViewById<Button>(R.id.agreeButton)
        agreeButton.text = consent.accept
        agreeButton.setBackgroundColor(color)
        agreeButton.setOnClickListener {
            if (consent.areRequiredChecked(this)) {
                // This screen stays open, so going back from the questionnaire returns here with
                // the ticks kept in the model.
                startActivity(Intent(this, QuestionnaireActivity::class.java))
            } else {
                Toast.makeText(this, consent.error, Toast.LENGTH_LONG).show()
            }
        }

        val declineButton = findViewById<Button>(R.id.declineButton)
        declineButton.text = consent.decline
        declineButton.setOnClickListener {
            // Decline hands over to the base app and finishes this screen.
            startActivity(UiHelper.createBaseAppIntent(this))
            finish()
        }
    }
}
