/*
 * Extends Question with a list of answer options, which defaults to empty. All other fields pass
 * unchanged to the base constructor.
 */
package app.consent

class ChoiceQuestion(
    text: String,
    key: String,
    type: QuestionType,
    dataType: String,
    required: Boolean,
    precondition: String,
    allowsMultiple: Boolean,
    orderId: Int,
    var answers: List<AnswerOption> = emptyList()
) : Question(text, key, type, dataType, required, precondition, allowsMultiple, orderId ) {



}
