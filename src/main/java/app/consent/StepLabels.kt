/*
 * Holds texts for a screen with three steps, plus cancel and next labels.
 */
package app.consent

class StepLabels (

    val title: String,
    val header: String,
    val details: String,
    val step1: String,
    val step2: String,
    val step3: String,
    val cancel: String,
    val next: String
) {
}
