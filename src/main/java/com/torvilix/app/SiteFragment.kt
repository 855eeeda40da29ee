/*
 * Shows one page in its own WebView, taking the address from the "url" argument that MainActivity
 * supplies. Links followed inside it load in the same WebView. A progress bar is visible from the
 * start of each load until onPageFinished hides it. The close button removes the fragment through
 * the activity's fragment manager, and the WebView's history is saved and restored with the
 * fragment's instance state.
 */
package com.torvilix.app

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

class SiteFragment : Fragment() {

    /**
     * Filled from the arguments in onCreateView and loaded in onViewCreated once the view exists.
     */
    private var url: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val bundle = arguments
        if (bundle == null) throw NullPointerException()
        // A fragment created without arguments, or without a "url" string in them, fails here with
        // NullPointerException.
        url = bundle.getString("url") ?: throw NullPointerException()
        return inflater.inflate(R.layout.fragment_site, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webViewSettings: WebSettings = requireView().findViewById<WebView>(R.id.webView).settings
        webViewSettings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webView).setWebViewClient(object : WebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // requireView throws IllegalStateException once the fragment's view is gone, and
                // the catch swallows it; true is returned either way, so the WebView never
                // navigates by itself.
                try {
                    val displayPogressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                    displayPogressBar.visibility = View.VISIBLE
                    requireView().findViewById<WebView>(R.id.webView).loadUrl(request.url.toString())
                } catch (ignore: Exception) {
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Same guard as above in case the view was destroyed before the page finished.
                try {
                    val displayPogressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                    displayPogressBar.visibility = View.GONE

                } catch (ignore: Exception) {
                }
            }
        })
        val displayPogressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        // Visible before the first load; onPageFinished hides it.
        displayPogressBar.visibility = View.VISIBLE
        requireView().findViewById<WebView>(R.id.webView).loadUrl(url)
        val btnClose = requireView().findViewById<ImageView>(R.id.closeBtn)

        btnClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Throws NullPointerException if the fragment is no longer attached to an activity
                // when the button is clicked.
                val fragmentManger: FragmentManager = activity?.supportFragmentManager ?: throw NullPointerException()
                val fragmentTransaction: FragmentTransaction  = fragmentManger.beginTransaction()

                // The transaction is not added to the back stack, so the removal cannot be undone
                // with the back button.
                fragmentTransaction.remove(this@SiteFragment)
                fragmentTransaction.commit()
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        requireView().findViewById<WebView>(R.id.webView).saveState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Restores history saved in onSaveInstanceState; on first creation the bundle is null and
        // the URL loaded in onViewCreated stays.
        if (savedInstanceState != null) requireView().findViewById<WebView>(R.id.webView).restoreState(savedInstanceState)
    }

}
