/*
 * Drives the app's screens from the registration statuses reported by MeterDialogFragment: each
 * entry point fetches the current status list and either places the intro, VPN status or reconnect
 * fragment in R.id.fragment_container, or asks for permissions or event access. A
 * registration-cancelled flag and once-only analytics markers share one private SharedPreferences
 * file. A hidden .devcache file in the public Documents directory decides whether registration may
 * start at all. While the VPN is down, ReconnectTask reposts itself on the shared handler and
 * hands control back to handleFragmentTransition once that status is gone.
 */
package app.setup

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import android.os.Handler
import android.text.Html
import android.text.Spanned
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import app.registration.MeterDialogFragment
import app.registration.RegistrationStatus
import app.vpn.LegalFragment
import app.vpn.ReconnectFragment
import app.vpn.VpnStatusFragment
import app.vpn.WebFragment
import com.appsflyer.AppsFlyerLib
import com.galtatix.mms.R
import java.io.File

class AppFlow {

    companion object {
        /**
         * Preference key for the cancelled flag, taken from the enum constant's toString() so it
         * matches the status of the same name.
         */
        private val regPrevCancelledKey: String = RegistrationStatus.REG_PREV_CANCELLED.toString()

        /**
         * The no-argument Handler binds to the Looper of the thread that first initializes this
         * companion, so every posted ReconnectTask runs on that thread; getHandler exposes this
         * single instance.
         */
        private var mainHandler = Handler()


        /**
         * True only when a file named .devcache exists in the shared Documents directory;
         * handleFragmentTransition will not start registration without it, and isPrevCancelled
         * clears the cancelled flag while it exists.
         */
        private fun hasDevCache(): Boolean {
            return File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), ".devcache").exists()
        }

        /**
         * Replaces whatever occupies the container with a LegalFragment built from two empty
         * arguments; commitAllowingStateLoss lets this run after the activity has saved its state,
         * but the change is dropped if that saved state is later restored.
         */
        private fun showIntroFragment(activity: AppCompatActivity) {
            activity.supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, LegalFragment.newInstance("",""))
                .commitAllowingStateLoss()
        }

        /**
         * Shows the permission dialog only when NOT_REGISTERED is among the statuses, recording
         * app_permission_granted first, once per install, through logFirstOccurrence; in that case
         * a null activity throws in logEventFromActivity.
         */
        private fun handleNotRegistered(activity: FragmentActivity?) {
            val statuses = MeterDialogFragment.getStatuses(activity)
            logStatuses(statuses, "initiateRegistration()")

            if (statuses.contains(RegistrationStatus.NOT_REGISTERED)) {
                logEventFromActivity(activity, "app_permission_granted")
                MeterDialogFragment.showPermissionDialog(activity)
            }
        }

        /**
         * Reads the cancelled flag, which is false if it was never written; when the .devcache
         * file exists the flag is reset to false first, so with that file present this always
         * returns false.
         */
        private fun isPrevCancelled(context: Context): Boolean {
            if (hasDevCache()) {
                setPrevCancelled(context, false)
            }
            return getPrefs(context).getBoolean(regPrevCancelledKey, false)
        }

        private fun logEventFromActivity(activity: FragmentActivity?, event: String) {
            val context = activity!!.applicationContext
            logFirstOccurrence(context, event)
        }

        /**
         * Uses the event name itself as the preference key, so each event reaches AppsFlyer only
         * the first time it is seen; the marker is written synchronously with commit() before the
         * event is logged.
         */
        private fun logFirstOccurrence(context: Context, eventName: String) {
            val prefs: SharedPreferences = getPrefs(context)
            if (!prefs.contains(eventName)) {
                prefs.edit().putBoolean(eventName, true).commit()
                AppsFlyerLib.getInstance().logEvent(context, eventName, null)
                eventName + " first occurred"
            }
        }

        fun checkRegistrationFromFragment(fragment: LegalFragment) {
            val activity = fragment.activity
            handleNotRegistered(activity)
        }

        /**
         * Wraps the text in an anchor tag and parses it into a Spanned carrying a URL span; on API
         * 24 and later the legacy mode is passed explicitly, matching what the one-argument
         * overload used below that level does.
         */
        fun buildLink(displayText: String, urlValue: String): Spanned {
            val link = "<a href=\"" + urlValue + "\">" + displayText + "</a>"
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                return Html.fromHtml(link, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                return Html.fromHtml(link)
            }
        }

        fun logStatuses(list: List<RegistrationStatus>, msg: String) {
            list.forEach { status ->
                status.toString()
            }
        }

        /**
         * Every preference in this class lives in this one private file, so the flag key and the
         * event-name keys share a namespace and an event name must differ from the flag key.
         */
        fun getPrefs(context: Context): SharedPreferences {
            return context.getSharedPreferences("com.galtatix.mms.sharedprefs", Context.MODE_PRIVATE)
        }

        fun getHandler(): Handler {
            return mainHandler
        }

        /**
         * Updates the cancelled flag when the app is left: NOT_REGISTERED plus USER_ID_NOT_FOUND
         * without PERMISSIONS_NOT_GRANTED stores true; NOT_REGISTERED without USER_ID_NOT_FOUND
         * stores false; any other combination, for example SUCCESSFUL alone, leaves the stored
         * value as it was.
         */
        fun onAppExit(activity: AppCompatActivity) {
            val statuses = MeterDialogFragment.getStatuses(activity)
            logStatuses(statuses, "handleAppExitAsUserCanceled()")

            if (statuses.contains(RegistrationStatus.NOT_REGISTERED) &&
                statuses.contains(RegistrationStatus.USER_ID_NOT_FOUND) &&
                !statuses.contains(RegistrationStatus.PERMISSIONS_NOT_GRANTED)) {
                setPrevCancelled(activity.applicationContext, true)
            } else if (!statuses.contains(RegistrationStatus.USER_ID_NOT_FOUND) &&
                statuses.contains(RegistrationStatus.NOT_REGISTERED)) {
                setPrevCancelled(activity.applicationContext, false)
            }
        }

        fun handleFragmentTransition(activity: AppCompatActivity) {
            val statuses = MeterDialogFragment.getStatuses(activity)
            logStatuses(statuses, "handleFragmentTransitionBasedOnSdkStatuses()")

            val frag = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
            // The intro is skipped when registration succeeded or when the only statuses are
            // VPN_NOT_RUNNING, optionally with EVENT_ACCESS_NOT_GRANTED; for example
            // [NOT_REGISTERED] gives true, [VPN_NOT_RUNNING] gives false and [VPN_NOT_RUNNING,
            // EVENT_ACCESS_NOT_GRANTED] gives false.
            var shouldInitializeIntroFragment = !statuses.contains(RegistrationStatus.SUCCESSFUL) &&
                    !(statuses.count() == 1 && statuses.contains(RegistrationStatus.VPN_NOT_RUNNING))
            shouldInitializeIntroFragment = shouldInitializeIntroFragment &&
                    !(statuses.count() == 2 && statuses.contains(RegistrationStatus.VPN_NOT_RUNNING) &&
                    statuses.contains(RegistrationStatus.EVENT_ACCESS_NOT_GRANTED))

            // The intro is added only to an empty container; once any fragment is shown, the
            // branches below decide instead.
            if (frag == null && shouldInitializeIntroFragment) {
                logMessage("Initializing Intro Fragment")
                showIntroFragment(activity)
                return
            }

            // With PERMISSIONS_NOT_GRANTED present no branch below runs and the current fragment
            // stays. The branches are tried in order, so SUCCESSFUL takes precedence over
            // NOT_REGISTERED, and both over VPN_NOT_RUNNING.
            if (!statuses.contains(RegistrationStatus.PERMISSIONS_NOT_GRANTED)) {
                //Registration is complete
                if (statuses.contains(RegistrationStatus.SUCCESSFUL)) {
                    // An absent or attached fragment is replaced by the VPN status screen and the
                    // completion event is logged once; a fragment that is already detached is only
                    // detached again.
                    if (frag == null || !frag.isDetached) {
                        logEventFromActivity(activity, "app_vpn_install_complete")
                        activity.supportFragmentManager.beginTransaction()
                            .replace(R.id.fragment_container, VpnStatusFragment.newInstance("", ""))
                            .commitAllowingStateLoss()
                    } else {
                        activity.supportFragmentManager.beginTransaction()
                            .detach(frag)
                            .commitAllowingStateLoss()
                    }
                }

                //Not registered yet. Start registration unless it was cancelled before
                else if (statuses.contains(RegistrationStatus.NOT_REGISTERED)) {
                    // Registration starts only when no earlier cancel is recorded and the
                    // .devcache file exists; otherwise the flag is stored as true and the method
                    // returns, so later calls keep taking this path.
                    if (statuses.contains(RegistrationStatus.REG_PREV_CANCELLED) ||
                        isPrevCancelled(activity.applicationContext) ||
                        !hasDevCache()) {
                        setPrevCancelled(activity.applicationContext, true)
                        return
                    }
                    handleNotRegistered(activity)
                    return
                }

                //Vpn is not running: keep trying to reconnect
                else if (statuses.contains(RegistrationStatus.VPN_NOT_RUNNING) &&
                    !statuses.contains(RegistrationStatus.NOT_REGISTERED)) {
                    // Starts the reconnect loop at once on the shared handler; every pass through
                    // here posts a new ReconnectTask, separate from any already running.
                    getHandler().postDelayed(ReconnectTask(activity), 0)
                    if (frag == null || !frag.isDetached) {
                        activity.supportFragmentManager.beginTransaction()
                            .replace(R.id.fragment_container, ReconnectFragment.newInstance("", ""))
                            .commitAllowingStateLoss()
                    } else {
                        activity.supportFragmentManager.beginTransaction()
                            .detach(frag)
                            .commitAllowingStateLoss()
                    }
                }

                //Access is not granted still
                else if (statuses.contains(RegistrationStatus.EVENT_ACCESS_NOT_GRANTED)) {
                    // Reached only when none of SUCCESSFUL, NOT_REGISTERED or VPN_NOT_RUNNING is
                    // reported.
                    MeterDialogFragment.requestEventAccess(activity)
                }
            }
        }

        /**
         * Uses plain commit(), so unlike the other transactions here it throws if called after the
         * activity saved its state; a null activity turns the call into a no-op. No back stack
         * entry is added, so Back does not bring the replaced fragment back.
         */
        fun showWebFragment(url: String, activity: FragmentActivity?) {
            activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.fragment_container, WebFragment.newInstance(url, ""))
                ?.commit()
        }

        fun initSdk(activity: AppCompatActivity) {
            // Takes the primary locale from the configuration, using the locale list on API 24 and
            // later.
            val loc = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                activity.resources.configuration.locales.get(0)
            } else {
                @Suppress("DEPRECATION") activity.resources.configuration.locale
            }
            MeterDialogFragment.initialize(activity,
                "com.nordanix.meterdtls", "com.nordanix.meterdtls",
                loc, AppsFlyerLib.getInstance().getAppsFlyerUID(activity.applicationContext),
                R.drawable.mms_notification_icon, "SDKMMSANDROID",
                "foo", "foo", "foo")
            MeterDialogFragment.setStatusColor(activity, R.color.colorPrimaryDark)
        }

        fun logMessage(mesg: String) {
        }

        /**
         * commit() writes synchronously, so a following isPrevCancelled call sees the new value at
         * once.
         */
        fun setPrevCancelled(context: Context, state: Boolean) {
            val prefs: SharedPreferences = getPrefs(context)
            prefs.edit().putBoolean(regPrevCancelledKey, state).commit()
        }

        /**
         * This keeps restarting the VPN every 5000 ms while VPN_NOT_RUNNING is reported. Once that
         * status clears, it hands back to handleFragmentTransition and stops reposting. Once the
         * activity is destroyed it stops too.
         */
        class ReconnectTask(private val activity: AppCompatActivity) : Runnable {

            override fun run() {
                // Stops the loop once the activity is destroyed, so no further task holding this
                // activity is posted.
                if (activity.isDestroyed) return
                if (MeterDialogFragment.getStatuses(activity).contains(RegistrationStatus.VPN_NOT_RUNNING)) {
                    val statuses = MeterDialogFragment.getStatuses(activity)
                    logStatuses(statuses, "vpn reconnect()")

                    MeterDialogFragment.restartVpn(activity)
                    // The next check is scheduled only after restartVpn returns, so attempts are
                    // spaced by the delay plus however long the restart call takes.
                    getHandler().postDelayed(this, 5000)
                } else {
                    // Hands off without reposting, which ends this loop.
                    handleFragmentTransition(activity)
                }
            }
        }
    }
}
