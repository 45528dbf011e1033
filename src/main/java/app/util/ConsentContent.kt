/*
 * Holds the consent flow's texts in shared static fields. Each parse method reads a fixed set of
 * keys from a TranslationLoader, builds one value object and assigns it to its field, replacing
 * any earlier value. Fields stay null until their parse method runs, so readers such as
 * LinkWebViewClient and the spans depend on parseConsent having run before they read consent.
 * Parse methods all lock on the companion, so two parses never run at once, while reads of the
 * fields take no lock.
 */
package app.util

import app.consent.Checkbox
import app.consent.Consent
import app.consent.DialogLabels
import app.consent.InfoMessage
import app.consent.NavigationLabels
import app.consent.Overview
import app.consent.PolicyDialogTexts
import app.consent.StepLabels
import app.consent.SubmitError
import app.consent.TermsDialogTexts
import app.translation.TranslationLoader
import org.json.JSONException
import org.json.JSONObject
import java.util.logging.Logger

class ConsentContent {

    /**
     * All state lives in this companion, so every caller shares one copy of the parsed texts
     * regardless of any ConsentContent instance.
     */
    companion object ContentParser {

        /**
         * Each field below is set by its matching parse method and stays null until that method
         * completes; a later call replaces the whole object rather than updating it.
         */
        var overview: Overview? = null
        var questionnaireIntro: DialogLabels? = null
        var questionnaire: NavigationLabels? = null
        var termsOfService: PolicyDialogTexts? = null
        var permissions: StepLabels? = null
        var privacyPolicy: TermsDialogTexts? = null
        var failure: InfoMessage? = null
        var consent: Consent? = null
        var submitError: SubmitError? = null

        val logger: Logger = Logger.getLogger(ConsentContent::class.java.name)

        /**
         * The lock is the companion object shared by every parse method here. Each method reads
         * all its keys into locals first and assigns its field only as the last step.
         */
        @Synchronized
        fun parseOverview(data: TranslationLoader) {
            val title = data.getString("overview.title")
            val header = data.getString("overview.header")
            val details = data.getString("overview.details")
            val next = data.getString("overview.next")
            overview = Overview(title, header, details, next)
        }

        @Synchronized
        fun parsePrivacyPolicy(data: TranslationLoader) {
            // The three checkbox strings are kept as plain text in key order 0, 1, 2, unlike
            // parseConsent, which decodes its checkbox strings as JSON.
            val c0 = data.getString("privacyPolicy.checkboxes0")
            val c1 = data.getString("privacyPolicy.checkboxes1")
            val c2 = data.getString("privacyPolicy.checkboxes2")
            val cbs = ArrayList<String>()
            cbs.add(c0)
            cbs.add(c1)
            cbs.add(c2)
            val title = data.getString("privacyPolicy.title")
            val legal = data.getString("privacyPolicy.legal")
            val version = data.getString("privacyPolicy.version")
            val accept = data.getString("privacyPolicy.accept")
            val decline = data.getString("privacyPolicy.decline")
            val error = data.getString("privacyPolicy.error")
            val close = data.getString("privacyPolicy.close")
            privacyPolicy = TermsDialogTexts(title, legal, version, accept, decline, error, close, cbs)
        }

        @Synchronized
        fun parseTermsOfService(data: TranslationLoader) {
            // This section has two checkbox texts, against three in parsePrivacyPolicy, and the
            // list is passed in key order.
            val c0 = data.getString("termsOfService.checkboxes0")
            val c1 = data.getString("termsOfService.checkboxes1")
            val cbs = ArrayList<String>()
            cbs.add(c0)
            cbs.add(c1)
            val title = data.getString("termsOfService.title")
            val legal = data.getString("termsOfService.legal")
            val version = data.getString("termsOfService.version")
            val accept = data.getString("termsOfService.accept")
            val decline = data.getString("termsOfService.decline")
            val error = data.getString("termsOfService.error")
            val close = data.getString("termsOfService.close")
            termsOfService = PolicyDialogTexts(title, legal, version, accept, decline, error, close, cbs)
        }

        @Synchronized
        fun parseConsent(data: TranslationLoader) {
            // Each checkboxes entry must be a JSON object string with the members key, optional,
            // show and text, all read as strings.
            val c0 = data.getString("consent.checkboxes0")
            val c1 = data.getString("consent.checkboxes1")
            val jsonCheckboxes = ArrayList<String>()
            jsonCheckboxes.add(c0)
            jsonCheckboxes.add(c1)
            val cbs = ArrayList<Checkbox>()
            // If either entry is not valid JSON or lacks one of the four members, JSONException
            // ends the method here. None of the remaining keys are read, and consent keeps its
            // previous value, which is null on the first call.
            try {
                jsonCheckboxes.forEach {
                    val json = JSONObject(it)
                    val key = json.getString("key")
                    val optional = json.getString("optional")
                    val show = json.getString("show")
                    val text = json.getString("text")
                    // Checkboxes are appended in the order checkboxes0, then checkboxes1, so each
                    // list index matches its key suffix.
                    cbs.add(Checkbox(key, optional, show, text))
                }
            } catch (e: JSONException) {
                return
            }
            val accept = data.getString("consent.accept")
            val close = data.getString("consent.close")
            val decline = data.getString("consent.decline")
            val error = data.getString("consent.error")
            val footer = data.getString("consent.footer")
            val header = data.getString("consent.header")
            // pp and tos become the texts that LinkWebViewClient, PrivacyPolicySpan and TermsSpan
            // pass to UiHelper.showWebDialog.
            val pp = data.getString("consent.pp")
            val tos = data.getString("consent.tos")
            val title = data.getString("consent.title")
            // The arguments are positional Strings (accept, close, decline, error, footer, header,
            // pp, tos, title) with the checkboxes last, so swapping two of them still compiles.
            consent = Consent(accept, close, decline, error, footer, header, pp, tos, title, cbs)
        }

        @Synchronized
        fun parseFailure(data: TranslationLoader) {
            val title = data.getString("failure.title")
            val header = data.getString("failure.header")
            val details = data.getString("failure.details")
            failure = InfoMessage(title, header, details)
        }

        @Synchronized
        fun parseQuestionnaireIntro(data: TranslationLoader) {
            val title = data.getString("questionnaireIntro.title")
            val text = data.getString("questionnaireIntro.text")
            val ok = data.getString("questionnaireIntro.ok")
            val skip = data.getString("questionnaireIntro.skip")
            questionnaireIntro = DialogLabels(title, text, ok, skip)
        }

        @Synchronized
        fun parseQuestionnaire(data: TranslationLoader) {
            val title = data.getString("questionnaire.title")
            val back = data.getString("questionnaire.back")
            val next = data.getString("questionnaire.next")
            val skip = data.getString("questionnaire.skip")
            questionnaire = NavigationLabels(title, back, next, skip)
        }

        @Synchronized
        fun parsePermissions(data: TranslationLoader) {
            // The key prefix is requestpermissions, not the field name permissions.
            val title = data.getString("requestpermissions.title")
            val header = data.getString("requestpermissions.header")
            val details = data.getString("requestpermissions.details")
            // The keys are zero-based while the locals are one-based, so steps0 fills step1,
            // steps1 fills step2 and steps2 fills step3.
            val step1 = data.getString("requestpermissions.steps0")
            val step2 = data.getString("requestpermissions.steps1")
            val step3 = data.getString("requestpermissions.steps2")
            val cancel = data.getString("requestpermissions.cancel")
            val next = data.getString("requestpermissions.next")
            permissions =
                StepLabels(title, header, details, step1, step2, step3, cancel, next)
        }

        @Synchronized
        fun parseSubmitError(data: TranslationLoader) {
            // The key prefix here uses an underscore, submit_error, unlike the camelCase prefixes
            // of the other sections.
            val details = data.getString("submit_error.details")
            val header = data.getString("submit_error.header")
            val ok = data.getString("submit_error.ok")
            val title = data.getString("submit_error.title")
            submitError = SubmitError(details, header, ok, title)
        }

    }
}
