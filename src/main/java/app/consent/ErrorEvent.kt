/*
 * Four failure kinds; UiHelper.startRestriction sends one's name as an intent extra.
 */
package app.consent

enum class ErrorEvent {
    POST_ANS_FAILED, GET_QUESTIONS_FAILED, TOKEN_FAILURE, FAILED_VALIDATION
}
