package app.translation

import com.galtatix.mms.R

/**
 * The layouts of the registration screens, by the names their callers use.
 */
object LayoutIds {
    @JvmField val activity_overview = R.layout.activity_overview
    @JvmField val activity_questionnaire = R.layout.activity_questionnaire
    @JvmField val choiceQuestion = R.layout.choice_question
    @JvmField val dialog_progress = R.layout.dialog_progress
    @JvmField val questionnaireIntro = R.layout.questionnaire_intro
    @JvmField val requestPermissionsActivity = R.layout.activity_request_permissions
    @JvmField val restrictionActivity = R.layout.activity_restriction
    @JvmField val submitDialog = R.layout.submit_dialog
    @JvmField val textQuestion = R.layout.text_question
    @JvmField val consentActivity = R.layout.activity_consent
}
