/*
 * Holds error dialog texts: details, header, OK button label and title. toString prints all four.
 */
package app.consent

class SubmitError(
    val details: String,
    val header: String,
    val okBtn: String,
    val title: String
) {
    override fun toString(): String {
        return "SubmitError(details='$details', header='$header', okBtn='$okBtn', title='$title')"
    }
}
