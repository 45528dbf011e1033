/*
 * Starts the AppsFlyer SDK when the application process is created and registers a listener that
 * writes each attribute of received conversion data to the log.
 */
package com.galtatix.mms.utils

import android.app.Application
import android.util.Log
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib

class AFApplication : Application() {

    companion object {}

    override fun onCreate() {
        super.onCreate()
        val conversionListener = ConversionListener()
        // init must come before start, which begins tracking for this application instance.
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, applicationContext)
        AppsFlyerLib.getInstance().start(this)
    }

    private class ConversionListener : AppsFlyerConversionListener {
        override fun onAppOpenAttribution(conversionData: Map<String, String>) {
        }

        override fun onConversionDataSuccess(conversionData: Map<String, Any>?) {
            // A null map logs nothing; each value is appended through its string form.
            if (null != conversionData) {
                for ((key, value) in conversionData) {
                    Log.i("AppsFlyer", "conversion_attribute:  " + key + " = " + value)
                }
            }
        }

        override fun onConversionDataFail(error: String?) {
        }

        override fun onAttributionFailure(errorMessage: String) {
            "error onAttributionFailure :  $errorMessage"
        }
    }
}
