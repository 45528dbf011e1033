/*
 * Holds one selectable answer as a stored value plus display text; equality and hashing use only
 * the value, so displayTxt is ignored.
 */
package app.consent

class AnswerOption(

    var value: String = "",
    var displayTxt: String = ""

) {


    override fun equals(other: Any?): Boolean {
        val that = other as? AnswerOption
        return this.value == that?.value
    }

    override fun hashCode(): Int {

        return value.hashCode()
    }


}
