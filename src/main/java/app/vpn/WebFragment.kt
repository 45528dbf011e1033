/*
 * Shows a web page in a WebView whose address comes from the first argument given to newInstance.
 * onCreate copies the arguments into fields, onCreateView inflates the view binding, and
 * onViewCreated configures the WebView and loads the address, so the fields are already set when
 * loading happens. The host activity must implement InteractionListener, or attaching fails.
 */
package app.vpn

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import app.databinding.WebBinding

/**
 * A simple [Fragment] subclass.
 * Use the [WebFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class WebFragment : Fragment() {
    private var url: String? = null
    private var secondArg: String? = null
    private var listener: InteractionListener? = null

    private var _binding: WebBinding? = null
    /**
     * Non-null view of _binding that throws if used before onCreateView has assigned it.
     */
    private val binding: WebBinding
        get() = _binding!!

    interface InteractionListener {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is InteractionListener) {
            listener = context
        } else {
            // Attaching to any context that does not implement InteractionListener fails at once
            // with this exception.
            throw RuntimeException("${requireContext()} must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments both fields stay null and onViewCreated loads nothing.
        arguments?.let {
            url = requireArguments().getString(ARG_KEY_1)
            secondArg = requireArguments().getString(ARG_KEY_2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        _binding = WebBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // JavaScript and DOM storage are switched on before the client is set and the page is
        // requested, so the first page already runs with them.
        with (binding.MmsWebView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        // With a WebViewClient set, link navigation stays inside this WebView instead of going to
        // another app, because the inherited shouldOverrideUrlLoading returns false.
        binding.MmsWebView.webViewClient = UrlClient()
        url?.let {
            // An empty address is skipped, so a fragment created with an empty first argument
            // shows a blank WebView.
            if (!it.isNullOrEmpty()) binding.MmsWebView.loadUrl(it)
        }
    }

    class UrlClient() : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            return super.shouldOverrideUrlLoading(view, request)
        }
    }

    companion object {
        private val ARG_KEY_1: String = "param1"

        private val ARG_KEY_2: String = "param2"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment WebFragment.
         */
        fun newInstance(param1: String, param2: String) =
            WebFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_KEY_1, param1)
                    putString(ARG_KEY_2, param2)
                }
            }

    }
}
