/*
 * Shows a guide page in a WebView. newInstance stores the URL in arguments, and onViewCreated
 * loads it with JavaScript and automatic image loading turned on. With no arguments or an empty
 * URL, the WebView stays blank and the fragment stays open. getDarkMode returns isNightMode().
 */
package com.galrelia.smarthome.ui.device.add

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment

class GuideAddFragment : BaseFragment() {
    override fun getDarkMode(): Boolean {
        return isNightMode()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_guide, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments
        if (args != null) {
            val url = args.getString(GUIDE_URL, "")

            if (url != null && !TextUtils.isEmpty(url)) {
                // A WebChromeClient lets the WebView handle JavaScript dialogs, titles and
                // progress, which are otherwise ignored.
                requireView().findViewById<WebView>(R.id.web_guide).webChromeClient =
                    WebChromeClient()

                requireView().findViewById<WebView>(R.id.web_guide).apply {
                    settings.apply {
                        loadsImagesAutomatically = true
                        javaScriptEnabled = true
                    }
                    // Draws the scroll bars over the page content without taking up padding.
                    scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
                    loadUrl(url)
                }
            }
        }
    }

    companion object {
        private const val GUIDE_URL = "url"

        fun newInstance(url: String): GuideAddFragment {
            val fragment = GuideAddFragment()
            val args = Bundle()
            args.putString(GUIDE_URL, url)
            fragment.arguments = args
            return fragment
        }
    }
}
