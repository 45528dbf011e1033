package app.translation

import com.galtatix.mms.R

/**
 * View ids of the registration layouts. Aliases name the same view: backButton/btn_left,
 * nextButton/btn_right, progressBar/sb_progress, toolbar/tb_title.
 */
object ResourceIds {
    // Shared by overview, questionnaire, permissions and consent screens
    @JvmField val tb_title = R.id.tb_title
    @JvmField val toolbar = R.id.tb_title
    @JvmField val btn_left = R.id.btn_left
    @JvmField val backButton = R.id.btn_left
    @JvmField val btn_right = R.id.btn_right
    @JvmField val nextButton = R.id.btn_right
    @JvmField val sb_progress = R.id.sb_progress
    @JvmField val progressBar = R.id.sb_progress
    @JvmField val agreeButton = R.id.agreeButton
    @JvmField val declineButton = R.id.declineButton

    // Overview
    @JvmField val tv_header = R.id.tv_header
    @JvmField val tv_details = R.id.tv_details

    // Questionnaire
    @JvmField val vs_questions = R.id.vs_questions
    @JvmField val questionPanel = R.id.questionPanel
    @JvmField val ll_bottom_toolbar = R.id.ll_bottom_toolbar
    @JvmField val introText = R.id.introText
    @JvmField val questionText = R.id.questionText
    @JvmField val answerInput = R.id.answerInput
    @JvmField val answerList = R.id.answerList

    // Submit dialog
    @JvmField val statusIcon = R.id.statusIcon
    @JvmField val dialogHeader = R.id.dialogHeader
    @JvmField val dialogTitle = R.id.dialogTitle
    @JvmField val dialogDetails = R.id.dialogDetails
    @JvmField val okButton = R.id.okButton

    // Request permissions
    @JvmField val permissionsHeader = R.id.permissionsHeader
    @JvmField val permissionsDetails = R.id.permissionsDetails
    @JvmField val permissionsStep1 = R.id.permissionsStep1
    @JvmField val permissionsStep2 = R.id.permissionsStep2
    @JvmField val permissionsStep3 = R.id.permissionsStep3

    // Restriction
    @JvmField val restrictionHeader = R.id.restrictionHeader
    @JvmField val restrictionDetails = R.id.restrictionDetails
    @JvmField val restrictionButton = R.id.restrictionButton

    // Consent
    @JvmField val consentHeader = R.id.consentHeader
    @JvmField val consentCheckboxes = R.id.consentCheckboxes
    @JvmField val consentFooter = R.id.consentFooter
    @JvmField val consentLinks = R.id.consentLinks
}
