/*
 * A clickable text span that opens the terms dialog with ConsentContent.consent's tos text,
 * passing null if consent is unset.
 */
package app.util

import android.content.Context
import android.text.style.ClickableSpan
import android.view.View

class TermsSpan(private var context: Context) : ClickableSpan() {
    override fun onClick(view: View) {
        UiHelper.showWebDialog(
            context,
            ".tos.html",
            ConsentContent.consent?.tos
        )
    }
}
