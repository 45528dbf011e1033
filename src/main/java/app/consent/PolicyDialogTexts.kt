/*
 * Holds dialog texts; only legal and version are readable, and every other field stays private.
 */
package app.consent

class PolicyDialogTexts(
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
