/*
 * Holds dialog texts; title is private, so only text and button labels are readable.
 */
package app.consent

class DialogLabels (
    private val title: String,
    val text: String,
    val ok: String,
    val skip: String
) {
}
