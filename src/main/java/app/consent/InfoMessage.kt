/*
 * Holds an info message; header and details are readable, while title stays private.
 */
package app.consent

class InfoMessage (
    private val title: String,
    val header:String,
    val details: String
) {
}
