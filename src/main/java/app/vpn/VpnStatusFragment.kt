/*
 * Shows the VPN status screen: onCreateView inflates the binding, sizes the FAQ and support button
 * labels by their text length, wires both buttons to web pages and turns the privacy and terms
 * texts into clickable links. While the fragment is started, a Handler runs tickRunnable once a
 * second; each tick reads a start timestamp kept in AppFlow's preferences, writes it on the first
 * tick if absent, and shows the elapsed time as its three largest units. onStart posts the first
 * tick and onStop and onDestroy cancel it, so updates run only between start and stop.
 */
package app.vpn

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.databinding.FragmentVpnStatusBinding
import app.setup.AppFlow
import com.galtatix.mms.R

/**
 * A simple [Fragment] subclass.
 * Use the [VpnStatusFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class VpnStatusFragment : Fragment() {

    private lateinit var firstParam: String
    private lateinit var secondParam: String
    private var listener: Listener? =
        null
    private var binding: FragmentVpnStatusBinding? =
        null
    private var handler = Handler()
    /**
     * Each run calls updateElapsedTime, which posts this same runnable again, so one post keeps a
     * one-second loop going until removeCallbacks.
     */
    private var tickRunnable = Runnable { updateElapsedTime() }
    private var tickCount = 0

    /**
     * Throws if used before onCreateView has set binding; ticks start in onStart, which comes
     * after the view is created.
     */
    private fun getBinding(): FragmentVpnStatusBinding {
        return binding!!
    }

    /**
     * The host must implement Listener, otherwise attaching throws.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Listener) {
            listener = context
        } else {
            throw RuntimeException(requireContext().toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            firstParam = requireArguments().getString(ARG_PARAM1) ?: ""
            secondParam = requireArguments().getString(ARG_PARAM2) ?: ""
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentVpnStatusBinding.inflate(inflater, container, false)
        val view = getBinding().root
        // 5 dp in pixels, e.g. 10 px on a screen with density 2.
        val smallTextSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            5f,
            resources.displayMetrics
        )
        // Shrink the button labels depending on their length
        if (getBinding().supportButton.text.length <= 11 && getBinding().faqButton.text.length <= 11) {
            // Both labels are at most 11 chars here: if either exceeds 7, both get 7 dp, else the
            // layout size stays; e.g. labels of 9 and 3 chars get 7 dp, while 12 and 3 get 5 dp.
            if (getBinding().supportButton.text.length > 7 || getBinding().faqButton.text.length > 7) {
                val mediumTextSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    7f,
                    resources.displayMetrics
                )
                getBinding().supportButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize)
                getBinding().faqButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize)
            }
        } else {
            getBinding().supportButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
            getBinding().faqButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
        }
        getBinding().faqButton?.setOnClickListener({ it: View? -> VpnStatusFragment.onFaqClick(this, it) })
        getBinding().supportButton?.setOnClickListener({ it: View? ->
            VpnStatusFragment.onSupportClick(this, it)
        })
        getBinding().privacyPolicyText.setText(
            AppFlow.buildLink(getString(R.string.privacy_policy_text), getString(R.string.privacy_policy_url))
        )
        getBinding().termsOfServiceText.setText(
            AppFlow.buildLink(getString(R.string.terms_of_service_text), getString(R.string.terms_of_service_url))
        )
        // LinkMovementMethod is what makes the link spans respond to taps.
        getBinding().privacyPolicyText?.setMovementMethod(LinkMovementMethod.getInstance())
        getBinding().termsOfServiceText?.setMovementMethod(LinkMovementMethod.getInstance())
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(tickRunnable)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onStart() {
        super.onStart()
        // The first tick lands a second after start, so the text keeps its layout value until
        // then.
        handler.postDelayed(tickRunnable, 1000)
        tickCount++
    }

    override fun onStop() {
        super.onStop()
        // Cancels the pending tick so the loop stops while the fragment is not started; onStart
        // restarts it.
        handler.removeCallbacks(tickRunnable)
    }

    private fun updateElapsedTime() {
        // Returns without reposting if the fragment has no context, which ends the loop.
        val context = context
        if (context == null) {
            return
        }
        val prefs = AppFlow.getPrefs(requireContext())
        // The start time is stored once and shared through preferences, so it survives this
        // fragment being recreated; commit writes it before the read below.
        if (!prefs.contains("vpn_active_time_millis")) {
            prefs.edit().putLong("vpn_active_time_millis", System.currentTimeMillis()).commit()
        }
        if (getBinding().activeTimeText != null) {
            val elapsedMillis =
                System.currentTimeMillis() - prefs.getLong("vpn_active_time_millis", 0L)
            var month = ""
            var day = ""
            var hour = ""
            var minute = ""
            var second = ""
            var year = ""
            val text = StringBuilder()
            // Splits into units using 31-day months and 12-month years; e.g. 90,061,000 ms gives
            // 90,061 s, which is 1 day, 1 hour, 1 minute and 1 second.
            val timePassedInSecond: Long = elapsedMillis /1000
            val seconds = timePassedInSecond % 60
            val timePassedInMinute: Long = timePassedInSecond / 60
            val minutes = timePassedInMinute % 60
            val timePassedInHour: Long = timePassedInMinute / 60
            val hours = timePassedInHour % 24
            val timePassedInDay: Long = timePassedInHour / 24
            val days = timePassedInDay % 31
            val timePassedInMonth: Long = timePassedInDay / 31
            val months = timePassedInMonth % 12
            val timePassedInYear: Long = timePassedInMonth / 12
            // Plural strings are used only for counts above 1, so 0 and 1 use the singular
            // resource.
            year = "$timePassedInYear ${getString(R.string.YEAR)}"
            if (timePassedInYear > 1) {
                year = "$timePassedInYear ${getString(R.string.YEARS)}"
            }
            month = "$months ${getString(R.string.MONTH)}"
            if (months > 1) {
                month = "$months ${getString(R.string.MONTHS)}"
            }
            day = "$days ${getString(R.string.DAY)}"
            if (days > 1) {
                day = "$days ${getString(R.string.DAYS)}"
            }
            hour = "$hours ${getString(R.string.HOUR)}"
            if (hours > 1) {
                hour = "$hours ${getString(R.string.HOURS)}"
            }
            minute = "$minutes ${getString(R.string.MINUTE)}"
            if (minutes > 1) {
                minute = "$minutes ${getString(R.string.MINUTES)}"
            }
            second = "$seconds ${getString(R.string.SECOND)}"
            if (seconds > 1) {
                second = "$seconds ${getString(R.string.SECONDS)}"
            }

            // Only the three largest units are shown, chosen by the first nonzero total; the
            // 90,061 s example shows day, hour and minute.
            if (timePassedInYear > 0) { //years, months and days
                text.append("$year $month $day")
            }
            else if (timePassedInMonth > 0 ) { //months, days and hours
                text.append("$month $day $hour")
            }
            else if (timePassedInDay > 0) { //days, hours and minutes
                text.append("$day $hour $minute")
            }
            else { //hours, minutes and seconds
                // A stored time later than now gives negative totals, which fall through to this
                // branch and show zero instead.
                if (timePassedInHour < 0 || timePassedInMinute < 0 || timePassedInSecond < 0) {
                    text.append("0 ${getString(R.string.HOUR)} 0 ${getString(R.string.MINUTE)} 0 ${getString(R.string.SECOND)}")
                } else {
                    text.append("$hour $minute $second")
                }
            }

            getBinding().activeTimeText.setText(text.toString())
        }
        // Reposts even when activeTimeText is null, so the loop keeps running.
        handler.postDelayed(tickRunnable, 1000)
        tickCount++
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment VpnStatusFragment.
         */
        fun newInstance(param1: String, param2: String): VpnStatusFragment {
            val fragment =
                VpnStatusFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }

        /**
         * Opens the FAQ page through AppFlow.showWebFragment, passing the fragment's current
         * activity.
         */
        private fun onFaqClick(vpnStatusFragment: VpnStatusFragment, it: View?) {
            val url = vpnStatusFragment.getString(R.string.faq_url)
            AppFlow.showWebFragment(url, vpnStatusFragment.activity)
        }

        private fun onSupportClick(vpnStatusFragment: VpnStatusFragment, it: View?) {
            // The support link is read from a string resource and shown the same way as the FAQ
            // page.
            val mail = vpnStatusFragment.getString(R.string.support_url)
            AppFlow.showWebFragment(mail, vpnStatusFragment.activity)

        }
        private val ARG_PARAM1 = "param1"
        private val ARG_PARAM2 = "param2"
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface Listener
}
