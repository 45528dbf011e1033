/*
 * Holds terms dialog texts; only legal and version are public, while title, buttons, error and
 * checkbox labels stay private.
 */
package app.consent

class TermsDialogTexts(
    private val title: String,
    val legal: String,
    val version: String,
    private val accept: String,
    private val decline: String,
    private val error: String,
    private val close: String,
    private val checkboxes: List<String>
) {
}
