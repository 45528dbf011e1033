package app.util

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.WebView
import androidx.core.content.ContextCompat
import app.consent.ErrorEvent
import com.galtatix.mms.R
import com.nordanix.meterd.ConfigStore
import com.nordanix.nativereg.activity.RestrictionActivity
import java.io.File

object UiHelper {

    /**
     * Opens the restriction screen in a new task, so any context (and any thread) may call it.
     */
    @JvmStatic
    fun startRestriction(context: Context, event: ErrorEvent) {
        val intent = Intent(context, RestrictionActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("error_event", event.name)
        context.startActivity(intent)
    }

    /**
     * The colour MeterDialogFragment.setStatusColor stored, else colorPrimaryDark.
     */
    @JvmStatic
    fun getThemeColor(context: Context): Int {
        val color = ConfigStore.getInt(context, "status_color")
        return if (color != 0) color else ContextCompat.getColor(context, R.color.colorPrimaryDark)
    }

    /**
     * Writes the html to [fileName] in the cache dir and shows it in a dialog's WebView.
     */
    @JvmStatic
    fun showWebDialog(context: Context?, fileName: String, html: String?) {
        if (context == null) return
        val file = File(context.cacheDir, fileName)
        file.writeText(html ?: "")
        val webView = WebView(context)
        webView.webViewClient = LinkWebViewClient()
        webView.loadUrl(Uri.fromFile(file).toString())
        val dialog = Dialog(context)
        dialog.setContentView(webView)
        dialog.show()
    }

    /**
     * The CampaignCheck reply is Base64.
     */
    @JvmStatic
    fun decodeData(bytes: ByteArray): ByteArray = Base64.decode(bytes, Base64.DEFAULT)

    /**
     * The meter may start only for a non-empty id.
     */
    @JvmStatic
    fun runCheck(activity: Activity, id: String?): Boolean = !id.isNullOrEmpty()

    /**
     * An intent for the base app that RegistrationHelper recorded.
     */
    @JvmStatic
    fun createBaseAppIntent(activity: Context): Intent {
        val intent = Intent()
        intent.setClassName(
            ConfigStore.getString(activity, "base_app_package"),
            ConfigStore.getString(activity, "base_app_activity")
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }

    @JvmStatic
    fun showProgressDialog(activity: Activity): Dialog {
        val dialog = AlertDialog.Builder(activity)
            .setView(R.layout.dialog_progress)
            .setCancelable(false)
            .create()
        dialog.show()
        return dialog
    }
}
