/*
 * Describes one question with its type, requirement flags and regex validations, plus the user's
 * answer in answerInput. Validations are checked in list order against an input.
 */
package app.consent

import java.util.regex.Pattern

open class Question(
    var text:String,
    var key: String,
    var type: QuestionType,
    var dataType: String,
    var required: Boolean,
    var precondition: String,
    var allowsMultiple: Boolean,
    private var orderId: Int,
    private var validations: List<Validation> = emptyList(),
    var hasServerValidation: Boolean = false
) {
    var answerInput: String? = null
        set

    /**
     * Builds an answer-only question: only key and answer are set, with type NO_TYPE, required
     * true and orderId -1.
     */
    constructor(key:String, answer:String) : this("", key, QuestionType.NO_TYPE, "", true, "", false, -1) {
        this.answerInput = answer
    }

    /**
     * Returns the first validation whose pattern fails to match the whole input, or null when all
     * pass. For patterns [0-9]+ and .{3}, input "12" passes the first and returns the second.
     */
    fun findFailedValidation(input: String): Validation? {
        if (validations.isEmpty()) return null
        validations.forEach {
            val m = Pattern.matches(it.pattern, input)
            if(!m) return it
        }

        return null
    }


    override fun toString(): String {

        return "Question(text='$text', key='$key', type='$type', dataType='$dataType', required=$required, validations='${validations.size}' \n\t$validations\n, precondition='$precondition', allowsMulitple=$allowsMultiple, orderId=$orderId, answerInput=$answerInput, hasServerValidation=$hasServerValidation"
    }

}
