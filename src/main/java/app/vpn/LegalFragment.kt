package app.vpn

import android.content.Context
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.databinding.FragmentLegalBinding
import app.setup.AppFlow
import com.galtatix.mms.R

/**
 * A simple [Fragment] subclass.
 * Use the [LegalFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class LegalFragment : Fragment() {

    /**
     * Stays null when there are no arguments or a key is missing.
     */
    private var firstParam: String? = null
    private var secondParam: String? = null
    private var listener: Listener? =
        null
    private var binding: FragmentLegalBinding? =
        null

    private fun getBinding(): FragmentLegalBinding {
        return binding!!
    }

    /**
     * The host context must implement Listener, otherwise attaching throws RuntimeException.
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
            firstParam = requireArguments().getString(ARG_PARAM1)
            secondParam = requireArguments().getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentLegalBinding.inflate(inflater, container, false)
        val view = getBinding().root


        getBinding().agreeButton?.setOnClickListener({ it: View? -> onAgreeClick(it) })
        // ScrollingMovementMethod lets legalText scroll within its own bounds instead of growing.
        getBinding().legalText?.setMovementMethod(ScrollingMovementMethod())
        getBinding().privacyPolicyText.setText(
            AppFlow.buildLink(getString(R.string.privacy_policy_text), getString(R.string.privacy_policy_url))
        )
        getBinding().termsOfServiceText.setText(
            AppFlow.buildLink(getString(R.string.terms_of_service_text), getString(R.string.terms_of_service_url))
        )
        // Required for the links built above to respond to taps.
        getBinding().privacyPolicyText?.setMovementMethod(LinkMovementMethod.getInstance())
        getBinding().termsOfServiceText?.setMovementMethod(LinkMovementMethod.getInstance())
        return view
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Runs the registration check from this fragment first, then sets the prev-cancelled flag to
     * false.
     */
    private fun onAgreeClick(view: View?) {
        AppFlow.checkRegistrationFromFragment(this)
        AppFlow.setPrevCancelled(this.requireContext(), false)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment LegalFragment.
         */
        fun newInstance(param1: String, param2: String): LegalFragment {
            val fragment =
                LegalFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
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
