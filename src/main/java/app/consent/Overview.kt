/*
 * Holds a title, header, details and next label, and toString prints all four.
 */
package app.consent

class Overview(
    val title: String,
    val header: String,
    val details: String,
    val next: String
) {
    override fun toString(): String {
        return "Overview(title='$title', header='$header', details='$details', next='$next')"
    }
}
