/*
 * Holds a title together with back, next and skip labels.
 */
package app.consent

class NavigationLabels (

    val title: String,
    val back: String,
    val next: String,
    val skip: String

) {



}
