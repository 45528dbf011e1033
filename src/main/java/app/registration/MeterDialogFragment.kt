/*
 * Exposes static entry points that register the app, store a status colour, report registration
 * state and open settings or the VPN restart, plus a dialog whose OK button starts the
 * registration overview. initialize forwards its arguments to RegistrationHelper.registerApp;
 * getStatuses combines checks over CacheRecord, ConfigStore, VpnService, app-ops usage access and
 * Meter into one list. setStatusColor writes the colour that UiHelper.getThemeColor later reads.
 */
package app.registration

import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.util.CacheRecord
import app.util.ConsentContent
import com.nordanix.meterd.ConfigStore
import com.nordanix.meterd.Meter
import injection.SdkComponent
import java.util.Locale

/**
 * The SDK's face to the app: static calls, and the dialog that starts registration.
 */
class MeterDialogFragment : DialogFragment() {

    val component = SdkComponent()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        // The app's display label fills the *app_name* placeholder in the overview header; with no
        // loaded overview or header the fixed question is shown.
        val appName = activity.applicationInfo.loadLabel(activity.packageManager).toString()
        return AlertDialog.Builder(activity)
            .setMessage(ConsentContent.overview?.header?.replace("*app_name*", appName) ?: "Set up the meter now?")
            .setPositiveButton(android.R.string.ok) { _, _ ->
                RegistrationHelper.openOverview(requireActivity())
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {

        /** Stored by registerApp as the registration version. */
        private const val REG_VERSION = 1

        /**
         * Created on the first getInstance call; by lazy is synchronized, so every caller gets the
         * same object, while showPermissionDialog always shows a fresh one.
         */
        private val sdkInstance by lazy { MeterDialogFragment() }

        @JvmStatic
        fun getInstance(): MeterDialogFragment = sdkInstance

        /** caId = sdkType, iid = appsFlyerUid, utm campaign/source/medium = the last three (content ""); appPackage, locale, icon unused. */
        @JvmStatic
        fun initialize(
            activity: Activity, aid: String, appPackage: String, locale: Locale, appsFlyerUid: String?,
            @DrawableRes notificationIcon: Int, sdkType: String,
            utmCampaign: String, utmSource: String, utmMedium: String
        ) {
            // A null appsFlyerUid is sent as an empty iid.
            RegistrationHelper.registerApp(
                activity, caId = sdkType, aid = aid, iid = appsFlyerUid.orEmpty(), regVersion = REG_VERSION,
                utmCampaign = utmCampaign, utmSource = utmSource, utmMedium = utmMedium, utmContent = ""
            )
        }

        @JvmStatic
        fun setStatusColor(activity: Activity, @ColorRes colorRes: Int) {
            // Stores the resolved colour value, not the resource id; a colour that resolves to 0
            // reads back in getThemeColor as unset.
            ConfigStore.putInt(activity, "status_color", ContextCompat.getColor(activity, colorRes))
        }

        /**
         * Every status that holds, or SUCCESSFUL alone when none does.
         */
        @JvmStatic
        fun getStatuses(activity: Activity?): List<RegistrationStatus> {
            // A null activity throws IllegalArgumentException here.
            val context: Context = requireNotNull(activity)
            val statuses = ArrayList<RegistrationStatus>()
            // The checks are independent, so several statuses can hold at once: no saved record
            // and a stopped meter give [NOT_REGISTERED, VPN_NOT_RUNNING].
            if (!CacheRecord.exists(context)) statuses.add(RegistrationStatus.NOT_REGISTERED)
            if (ConfigStore.getId(context) == null) statuses.add(RegistrationStatus.USER_ID_NOT_FOUND)
            // prepare returns an Intent while the user has not yet approved this app as a VPN, and
            // null once approved.
            if (VpnService.prepare(context) != null) statuses.add(RegistrationStatus.PERMISSIONS_NOT_GRANTED)
            if (!hasUsageAccess(context)) statuses.add(RegistrationStatus.EVENT_ACCESS_NOT_GRANTED)
            if (!Meter.isRunning()) statuses.add(RegistrationStatus.VPN_NOT_RUNNING)
            if (ConfigStore.getInt(context, "reg_cancelled") == 1) statuses.add(RegistrationStatus.REG_PREV_CANCELLED)
            if (statuses.isEmpty()) statuses.add(RegistrationStatus.SUCCESSFUL)
            return statuses
        }

        @JvmStatic
        fun showPermissionDialog(activity: FragmentActivity?) {
            // A null activity throws NullPointerException.
            MeterDialogFragment().show(activity!!.supportFragmentManager, "meter_permission")
        }

        @JvmStatic
        fun requestEventAccess(activity: Activity) {
            // Opens the system usage-access settings; the user's choice is seen by hasUsageAccess
            // on the next getStatuses call.
            activity.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        }

        @JvmStatic
        fun restartVpn(activity: Activity) {
            Meter.restart(activity)
        }

        @Suppress("DEPRECATION")
        private fun hasUsageAccess(context: Context): Boolean {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, context.applicationInfo.uid, context.packageName
            )
            // Only MODE_ALLOWED counts; MODE_DEFAULT and MODE_IGNORED both count as no access.
            return mode == AppOpsManager.MODE_ALLOWED
        }
    }
}
