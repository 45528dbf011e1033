/*
 * Pairs a regex pattern with an error code, a blocking flag and a message. The pattern is internal
 * so that Question can match input against it.
 */
package app.consent

class Validation(
    internal val pattern: String,
    private val errorCode: Int,
    val blocking: Boolean,
    val errorMessage: String
) {
    override fun toString(): String {
        return "$pattern $errorCode $blocking $errorMessage"
    }
}
