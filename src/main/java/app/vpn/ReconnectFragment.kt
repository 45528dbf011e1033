package app.vpn

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.galtatix.mms.R

/**
 * A simple [Fragment] subclass.
 * Use the [ReconnectFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ReconnectFragment : Fragment() {
    private var url: String? = null
    private var secondArg: String? = null
    private var listener: InteractionListener? = null

    interface InteractionListener {}

    /**
     * The host must implement InteractionListener. Otherwise attaching throws a RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is InteractionListener) {
            listener = context
        } else {
            throw RuntimeException("${requireContext()} must implement OnFragmentInteractionListener")
        }
    }

    /**
     * The values are only stored here, and both stay null without newInstance arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            url = requireArguments().getString(ARG_KEY_1)
            secondArg = requireArguments().getString(ARG_KEY_2)
        }
    }

    /**
     * This is a static layout. Nothing read from the arguments is shown.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_reconnect_vpn, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {
        private val ARG_KEY_1: String = "param1"

        private val ARG_KEY_2: String = "param2"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment ReconnectFragment.
         */
        fun newInstance(param1: String, param2: String) =
            ReconnectFragment().apply {
                // The arguments Bundle survives recreation, so onCreate sees these values again.
                arguments = Bundle().apply {
                    putString(ARG_KEY_1, param1)
                    putString(ARG_KEY_2, param2)
                }
            }
    }
}
