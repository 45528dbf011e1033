/*
 * Question kinds; QuestionParser maps any unmatched type attribute to NO_TYPE.
 */
package app.consent

enum class QuestionType {
    NO_TYPE, TEXTBOX, LONGLIST, BUTTON_GRID
}
