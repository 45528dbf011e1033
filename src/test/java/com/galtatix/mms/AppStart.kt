/*
 * Asserts nothing. It starts MainActivity against StubSupport's server and idles the main looper
 * so start-up work lands. It then prints the class of the fragment in the container and,
 * depth-first, every visible non-empty text in the window.
 */
package com.galtatix.mms

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galtatix.mms.ui.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import support.StubSupport

/**
 * The README's start command: starts the app in its host (Robolectric) against the stub server and
 * prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        StubSupport.pointAppAtServer(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without idling, fragment transactions posted during setup may not have run, and the
        // container could still be empty.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        println("Screen: ${fragment?.javaClass?.simpleName}")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        // A hidden view is skipped together with its subtree, since isShown is false whenever the
        // view or any ancestor is not visible.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
