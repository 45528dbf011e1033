/*
 * Runs app registration and the consent flow. It records the host app's identity, seeds
 * configuration values, loads translations to build the consent screens, and asks a remote
 * campaign endpoint for a registration status. registerApp is the main entry point. It writes its
 * arguments to ConfigStore and, unless a success status is already stored, starts a background
 * thread that fetches and stores the status, which getRegResult later maps to a RegStatus.
 * openOverview and openMeter start screens from a supplied Activity. ConfigStore, read and written
 * by key, is the only state shared between the entry points and that thread.
 */
package app.registration

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import app.campaign.CampaignRequest
import app.translation.TranslationLoader
import app.translation.TranslationLogger
import app.translation.XmlParser
import app.util.CacheRecord
import app.util.ConsentContent
import app.util.UiHelper
import com.nordanix.meterd.AppUtils
import com.nordanix.meterd.ConfigStore
import com.nordanix.meterd.Meter
import com.nordanix.nativereg.activity.OverviewActivity
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.logging.Level
import org.xmlpull.v1.XmlPullParserException

internal object RegistrationHelper {

    private val logger = TranslationLogger.create()

    /**
     * Calls CacheRecord.none() and logs an IOException from it; returns null in every case.
     */
    @JvmStatic
    fun initialize(): RegStatus? {
        try {
            CacheRecord.none()
        } catch (e: IOException) {
            TranslationLogger.log(Level.SEVERE)
        }
        return null
    }

    /**
     * Maps the stored status code to a RegStatus: "9" gives REG_ERROR_INVALID_COUNTRY, any other
     * unlisted non-null code such as "5" gives REG_ERROR_UNKNOWN, and a missing value gives null,
     * meaning no status is known yet.
     */
    @JvmStatic
    fun getRegResult(context: Context): RegStatus? {
        val status = ConfigStore.getString(context, "kJ5gBNceDC5Y6buMA6ZU")
            ?: return null

        return when (status) {
            "1" -> RegStatus.REG_SUCCESS
            "2" -> RegStatus.REG_ERROR_INVALID_EMAIL
            "0" -> RegStatus.REG_ERROR_INVALID_CAMPAIGN
            "9" -> RegStatus.REG_ERROR_INVALID_COUNTRY
            else -> RegStatus.REG_ERROR_UNKNOWN
        }
    }

    /**
     * Records the app identity (kept only if none is stored yet), clears the reg_cancelled flag
     * and starts OverviewActivity; any exception is logged and swallowed, so the caller never sees
     * a failure.
     */
    @JvmStatic
    fun openOverview(activity: Activity) {
        try {
            TranslationLogger.log(Level.INFO)
            val context = activity.applicationContext
            saveAppInfo(
                context,
                activity.applicationInfo.loadLabel(activity.packageManager).toString(),
                activity.packageName,
                activity.javaClass.name
            )
            val campaignRequest = CampaignRequest(context, "0.0")
            campaignRequest.baseUrl = AppUtils.getBaseUrl(context)
            ConfigStore.getInt(campaignRequest.context, "bBrdHPogbgMjL2coOcI9")
            TranslationLogger.log(Level.INFO)
            ConfigStore.putInt(campaignRequest.context, "reg_cancelled", 0)
            val intent = Intent(campaignRequest.context, OverviewActivity::class.java)
            activity.startActivity(intent)
        } catch (e: Exception) {
            TranslationLogger.log(Level.SEVERE)
        }
    }

    /**
     * Runs on the caller's thread up to the campaign check, which moves to a background thread;
     * every exception on the caller's thread is caught by the outer catch and only logged.
     */
    @JvmStatic
    fun registerApp(
        activity: Activity, caId: String, aid: String, iid: String, regVersion: Int,
        utmCampaign: String, utmSource: String, utmMedium: String, utmContent: String
    ) {
        TranslationLogger.log(Level.INFO)
        try {
            AppUtils.applyLogLevelFromConfig(activity)
            TranslationLogger.log(Level.INFO)
            val context = activity.applicationContext

            // The public key is copied from assets into ConfigStore only once; a read failure is
            // logged and registration continues without it.
            val storedKey = ConfigStore.getString(context, "key_aid_pub_key")
            if (storedKey.isNullOrEmpty()) {
                TranslationLogger.log(Level.INFO)
                try {
                    val pubKeyBytes = AppUtils.readPublicKeyFromAssets(activity)
                    // The key bytes are stored as UTF-8 text.
                    ConfigStore.putString(context, "key_aid_pub_key", String(pubKeyBytes, Charsets.UTF_8))
                } catch (e: Exception) {
                    TranslationLogger.log(Level.INFO)
                }
            } else {
                TranslationLogger.log(Level.INFO)
            }

            val appName = activity.applicationInfo.loadLabel(activity.packageManager).toString()
            val packageName = activity.packageName
            val activityName = activity.javaClass.name
            saveAppInfo(activity.applicationContext, appName, packageName, activityName)

            // Writes the default rules address only when none is stored, so a value set earlier
            // survives repeated calls.
            if (TextUtils.isEmpty(
                    ConfigStore.getString(
                        context,
                        "RTA24rDw9Wz9BR6k9QmX"
                    )
                )
            ) {
                ConfigStore.putString(
                    context,
                    "RTA24rDw9Wz9BR6k9QmX",
                    "https://rules.survey.example/oss/rule44i.asp"
                )
                TranslationLogger.log(Level.INFO)
            }

            val langCode = AppUtils.getIosLangCode(context)
            val rulesUrl = ConfigStore.getString(context, "RTA24rDw9Wz9BR6k9QmX")
            // The loader fills translations on its own thread while showOverviewWhenReady polls
            // for them on the caller's looper.
            val loader = TranslationLoader(context, langCode, rulesUrl)
            Thread(loader).start()
            showOverviewWhenReady(loader)

            ConfigStore.putString(
                context,
                "shiWVnin0lChZt4G6eFA",
                "https://www.panel.example/api"
            )

            // Notification channels exist only from API 26; the channel is created once, named
            // after the app label, at low importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channelId = "mx_channel_id"
                if (manager.getNotificationChannel(channelId) == null) {
                    val channel =
                        NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_LOW)
                    manager.createNotificationChannel(channel)
                }
            }

            val versionCode =
                activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
            // The registration version, the app version code and the three identifiers are written
            // on every call, replacing earlier values.
            ConfigStore.putInt(context, "V9qwVEDlUwzRNS2wgA4A", regVersion)
            ConfigStore.putString(context, "base_app_version", versionCode.toString())
            ConfigStore.putString(context, "znHxUKcuRRJUi4VjUcuU", caId)
            ConfigStore.putString(context, "Cc2paZAT7JjofMDM6XQX", aid)
            ConfigStore.putString(context, "yULkzxQHyqJBf61ONiFT", iid)

            val currentStatus = getRegResult(context)
            // A stored success status skips the whole campaign check, so a registered app makes no
            // network call here.
            if (currentStatus != RegStatus.REG_SUCCESS) {
                ConfigStore.putString(context, "kJ5gBNceDC5Y6buMA6ZU", null)
                // Built on the caller's thread, while the base URL is read now but set on the
                // request inside the thread.
                val campaignRequest = CampaignRequest(
                    context,
                    utmCampaign,
                    utmSource,
                    utmMedium,
                    utmContent,
                    "0.0"
                )
                val baseUrl = AppUtils.getBaseUrl(context)
                val thread = Thread(Runnable {
                    try {
                        campaignRequest.baseUrl = baseUrl
                        // The request is sent only if no status is stored at the moment the thread
                        // runs.
                        if (ConfigStore.getString(
                                campaignRequest.context,
                                "kJ5gBNceDC5Y6buMA6ZU"
                            ) == null
                        ) {
                            val extraQuery = ConfigStore.getString(
                                campaignRequest.context,
                                "H2BAm7KtzE6awO010Exv"
                            )
                            // Built from base, then "/CampaignCheck.aspx?", then the encoded
                            // params, then the extra query appended verbatim with no separator
                            // added; base B, params P and extra E give B/CampaignCheck.aspx?PE.
                            val urlBuilder = StringBuffer()
                            var campaignPath = campaignRequest.baseUrl
                            if (campaignPath == null) {
                                // Fallback host used when no base URL is configured.
                                campaignPath = "https://www.panel.example"
                            }
                            urlBuilder.append(campaignPath).append("/CampaignCheck.aspx?")
                            urlBuilder.append(CampaignRequest.encodeParams(campaignRequest.params))
                            if (extraQuery != null) {
                                urlBuilder.append(extraQuery)
                            }
                            val finalUrl = urlBuilder.toString()
                            TranslationLogger.log(Level.INFO)
                            val response =
                                (URL(finalUrl).openConnection() as HttpURLConnection).inputStream
                            val reader = BufferedReader(InputStreamReader(response))
                            // Only the last line of the response is kept
                            var xmlLine: String? = null
                            while (true) {
                                val line = reader.readLine() ?: break
                                xmlLine = line
                            }
                            reader.close()
                            // An empty response leaves xmlLine null and is read as an empty
                            // document, so the status stays null.
                            val decoded = UiHelper.decodeData((xmlLine ?: "").toByteArray())
                            // The decoded bytes are read as UTF-8 and parsed as a CampaignCheck
                            // document.
                            val xmlString = String(decoded, Charsets.UTF_8)
                            TranslationLogger.log(Level.INFO)
                            try {
                                val params = XmlParser.parse(xmlString, "CampaignCheck")
                                // Stores the Status field that getRegResult reads; if the field is
                                // absent, null is written.
                                ConfigStore.putString(
                                    campaignRequest.context,
                                    "kJ5gBNceDC5Y6buMA6ZU",
                                    params["Status"]
                                )
                                // The country is stored only when the response carries it;
                                // otherwise only a log entry marks its absence.
                                if (params.containsKey("ip_country")) {
                                    ConfigStore.putString(
                                        campaignRequest.context,
                                        "Hd4sMRDH3k0AXKlbQjws",
                                        params["ip_country"]
                                    )
                                } else {
                                    TranslationLogger.log(Level.SEVERE)
                                }
                            } catch (e: XmlPullParserException) {
                                TranslationLogger.log(Level.SEVERE)
                            }
                        }
                    } catch (e: IOException) {
                        TranslationLogger.log(Level.SEVERE)
                    }
                })
                // Not joined: the campaign check must not hold up the caller's (main) thread.
                thread.start()
            }
        } catch (e: Exception) {
            TranslationLogger.log(Level.SEVERE)
        }
    }

    /**
     * The three values are written together and only when no app name is stored, so the first
     * caller's identity is kept.
     */
    private fun saveAppInfo(
        context: Context,
        appName: String,
        packageName: String,
        activityName: String
    ) {
        if (ConfigStore.getString(context, "base_app_name") == null) {
            ConfigStore.putString(context, "base_app_name", appName)
            ConfigStore.putString(context, "base_app_package", packageName)
            ConfigStore.putString(context, "base_app_activity", activityName)
        }
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must run on a thread
     * that has one, such as the main thread; each retry re-enters this method.
     */
    private fun showOverviewWhenReady(loader: TranslationLoader) {
        // Polls every 100 ms until the translations have been loaded
        if (TextUtils.isEmpty(loader.getTranslation("overview.title"))) {
            Handler().postDelayed({ showOverviewWhenReady(loader) }, 100)
        } else {
            // Once the overview title is non-empty, every consent section is parsed from the same
            // loader in this fixed order.
            ConsentContent.parseOverview(loader)
            ConsentContent.parsePrivacyPolicy(loader)
            ConsentContent.parseTermsOfService(loader)
            ConsentContent.parseQuestionnaireIntro(loader)
            ConsentContent.parseQuestionnaire(loader)
            ConsentContent.parsePermissions(loader)
            ConsentContent.parseFailure(loader)
            ConsentContent.parseConsent(loader)
            ConsentContent.parseSubmitError(loader)
        }
    }

    /**
     * Starts Meter, passing the calling activity's class name as an extra.
     */
    @JvmStatic
    fun openMeter(activity: Activity) {
        TranslationLogger.log(Level.INFO)
        val intent = Intent(activity.applicationContext, Meter::class.java)
        intent.putExtra("base_app_activity", activity.javaClass.name)
        // NEW_TASK together with CLEAR_TASK clears the existing task, so Meter becomes its root
        // activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(intent)
    }
}
