/*
 * Routes link clicks inside a WebView. The internal privacy-policy address opens the policy dialog
 * with consent.pp, PDF links go to an external viewer, and mailto links become a send intent; each
 * of these returns true, so the WebView itself does not navigate. Other URLs fall through to
 * default handling. Both override forms apply the same rules, and the pp case needs
 * ConsentContent.parseConsent to have set consent first.
 */
package app.util

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.logging.Logger

class LinkWebViewClient : WebViewClient() {
    private val privacyUrl = "mxsdk-internal://pp"
    private val logger = Logger.getLogger(LinkWebViewClient::class.java.name)

    /**
     * This flag is set after a '#' URL is reloaded and cleared on the next finish, so the extra
     * load happens once rather than endlessly.
     */
    private var hashLoaded = false

    // loads a URL containing '#' once more after it finished loading
    override fun onPageFinished(view: WebView?, url: String) {
        // Trace for a page with '#': on the first finish the flag is false, so the page reloads
        // and the flag becomes true; on the second finish the flag is true, so it drops to false
        // with no reload. Any URL without '#' also clears the flag.
        hashLoaded = if (url.contains("#") && !hashLoaded) {
            view?.loadUrl(url)
            true
        } else {
            false
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
        if (request.url.toString() == privacyUrl) { // this happens if you click on the privacyPolicy (pp) link
            val context = view?.context
            // consent!! throws NullPointerException if parseConsent has not yet set consent.
            UiHelper.showWebDialog(
                context,
                ".pp.html",
                ConsentContent.consent!!.pp
            )
            return true
        }
        // The match is on the URL's ending, so a link such as doc.pdf?x=1 does not reach this
        // branch.
        if (request.url.toString().endsWith(".pdf")) {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(Uri.parse(request.url.toString()), "application/pdf")
            }
            // If no app handles PDFs, the exception is dropped and the method still returns true,
            // so the link neither opens nor loads in the WebView.
            try {
                view?.context?.startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
            }
            return true
        }
        if (request.url.toString().startsWith("mailto:")) {
            // The recipient, subject, cc and body from the mailto URL are copied into a plain-text
            // ACTION_SEND intent.
            val mailTo = MailTo.parse(request.url.toString())
            val i = Intent(Intent.ACTION_SEND)
            i.type = "text/plain"
            i.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
            i.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject)
            i.putExtra(Intent.EXTRA_CC, arrayOf(mailTo.cc))
            i.putExtra(Intent.EXTRA_TEXT, mailTo.body)
            view?.context?.startActivity(i)
            // The current page is reloaded after handing off the mail; view!! throws if view is
            // null.
            view!!.reload()
            return true
        }
        return super.shouldOverrideUrlLoading(view, request)
    }


    /**
     * Android calls this String form on platform versions that predate the WebResourceRequest
     * overload. It repeats the same three cases, with null checks on url.
     */
    @Suppress("DEPRECATION")
    // goal is to open the PDF in a PDF reader
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url == privacyUrl) { // this happens if you click on the privacyPolicy (pp) link
            val context = view?.context
            UiHelper.showWebDialog(
                context,
                ".pp.html",
                ConsentContent.consent!!.pp
            )
            return true
        }
        if (url != null && url.endsWith(".pdf")) {

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(Uri.parse(url), "application/pdf")
            }
            try {
                view?.context?.startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
            }
            return true
        }
        if (url != null && url.startsWith("mailto:")) {
            val mailTo = MailTo.parse(url)

            // mailto link
            val i = Intent(Intent.ACTION_SEND)
            i.type = "text/plain"
            i.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
            i.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject)
            i.putExtra(Intent.EXTRA_CC, arrayOf(mailTo.cc))
            i.putExtra(Intent.EXTRA_TEXT, mailTo.body)
            view?.context?.startActivity(i)
            view!!.reload()
            return true
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

}
