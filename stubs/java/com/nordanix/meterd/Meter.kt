// Stand-in for the metering engine (a VPN-based meter, not rebuilt): an Activity that marks the
// meter running and shows so, with the calls MeterDialogFragment uses.
package com.nordanix.meterd

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

class Meter : Activity() {

    companion object {
        @Volatile
        private var running = false

        @JvmStatic
        fun isRunning(): Boolean = running

        @JvmStatic
        fun restart(context: Context) {
            val intent = Intent(context, Meter::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        running = true
        val text = TextView(this)
        text.text = "The meter is running."
        setContentView(text)
    }
}
