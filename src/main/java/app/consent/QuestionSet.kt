/*
 * Groups a list of questions with language, country and set identifiers. Only bidc and questions
 * are public, and questions can be replaced.
 */
package app.consent

class QuestionSet (
    private val languagename: String,
    private val languageid: String,
    private val country: String,
    val bidc: String,
    private val questionset: String,
    private val questionkeys: String,
    var questions: List<Question>
) {

    /**
     * Embeds each question's own toString.
     */
    override fun toString(): String {
        return "QuestionSet(languagename='$languagename', languageid='$languageid', country='$country', bidc='$bidc', questionset='$questionset', questionkeys='$questionkeys', questions=$questions)"
    }
}
