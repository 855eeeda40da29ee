/*
 * Hosts a full-screen WebView that opens a start URL (the default, or an "url" intent extra) and
 * hands every link that page follows to a new SiteFragment placed in R.id.container, so the main
 * page itself does not navigate. A counter of finished "#build" page loads decides when a dialog
 * appears. In that dialog the user picks a preset URL or types one, which replaces the url field
 * and reloads the WebView. The counter and url are shared between the WebViewClient set up in
 * onCreate and showFragmentDialog, and the dialog's cancel listener resets the counter.
 */
package com.torvilix.app

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.util.Patterns
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.onesignal.OneSignal
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    private var url: String = "https://headlines.example/#/"
    // Count of finished loads whose URL contains "#build"; it is set back to 0 after it goes past
    // 5 or whenever the dialog is cancelled.
    private var buildLoads: Int = 0

    // Static handle to the most recently created activity, set in onCreate and cleared in
    // onDestroy; getInstance returns null when it has been cleared.
    companion object {
        private var mInstance: MainActivity? = null

        fun getInstance(): MainActivity? {
            return mInstance
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mInstance = this
        setContentView(R.layout.activity_main)

        // Starts the OneSignal push SDK: notifications arriving while the app is in front are
        // shown as system notifications, and the device is unsubscribed when notifications are
        // disabled.
        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init()

        if (intent.getStringExtra("url") != null) {
            url = intent.getStringExtra("url")!!
            // Starting at 5 means the first "#build" load raises the count to 6 and resets it to
            // 0, so a URL from the intent never shows the dialog on that load; it next appears
            // after five more such loads.
            buildLoads = 5
        }

        val webSettings: WebSettings = mWebView.settings

        webSettings.javaScriptEnabled = true
        mWebView.settings.setAppCacheMaxSize(0)
        mWebView.settings.allowFileAccess = false
        mWebView.settings.setAppCacheEnabled(false)
        mWebView.settings.userAgentString

        mWebView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // A null URL is not skipped; it ends in a NullPointerException.
                if (url == null) throw NullPointerException()
                // Every fifth load of a "#build" page opens the URL switch dialog
                if (url.contains("#build")) {
                    buildLoads += 1
                    // Trace from 0: loads 1 to 4 only count, load 5 shows the dialog, and load 6
                    // goes past 5 and resets to 0, unless a cancel has already reset it.
                    if (buildLoads == 5)
                        showFragmentDialog()
                    if (buildLoads > 5)
                        buildLoads = 0
                }
            }

            // Every navigation is opened in a fresh SiteFragment that replaces whatever is in
            // R.id.container; returning true keeps the main WebView on its current page.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                val fragment = SiteFragment()
                val bundle = Bundle()
                bundle.putString("url", url)
                val transaction = supportFragmentManager.beginTransaction()
                fragment.arguments = bundle
                transaction.replace(R.id.container, fragment)
                transaction.commit()
                return true
            }
        }

        mWebView.loadUrl(url)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the static handle only if it still points at this instance, so a newer activity
        // that has already registered keeps its entry.
        if (mInstance === this) mInstance = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView's back/forward history so it survives recreation;
        // onRestoreInstanceState puts it back.
        mWebView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        mWebView.restoreState(savedInstanceState)
    }

    private fun showFragmentDialog() {
        var dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_url)
        dialog.setTitle("Please enter new url")
        dialog.setCancelable(true)
        val btnCancel: Button? = dialog.findViewById(R.id.cancelBtn)
        val btnSave: Button? = dialog.findViewById(R.id.saveBtn)
        val urlEditText: EditText? = dialog.findViewById(R.id.editText)
        val listView: ListView? = dialog.findViewById(R.id.listView)
        val userAgentTV: TextView? = dialog.findViewById(R.id.userAgentTV)
        val webSettings: WebSettings = mWebView.settings


        // Shows the WebView's current user agent and pre-fills the field with the URL currently in
        // use.
        userAgentTV!!.text = webSettings.userAgentString
        urlEditText!!.setText(url, TextView.BufferType.EDITABLE)

        val urlList: Array<String> = arrayOf(
            "https://dev.stories.example/#/",
            "https://stories.example/#/"
        )
        val adapter: ArrayAdapter<String> = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1, urlList
        )
        listView!!.adapter = adapter
        // Picking a preset stores it in url and loads it immediately; cancel() then fires the
        // cancel listener, which zeroes the counter.
        listView.setOnItemClickListener { parent, view, position, id ->
            url = urlList[position]
            mWebView.loadUrl(url)
            dialog.cancel()
        }

        btnCancel!!.setOnClickListener({
            dialog.cancel()
        })

        btnSave!!.setOnClickListener({
            // Typed text is accepted only if Patterns.WEB_URL matches it; otherwise the dialog
            // stays open and a toast is shown.
            if (Patterns.WEB_URL.matcher(urlEditText.text.toString()).matches()) {
                url = urlEditText.text.toString()
                mWebView.loadUrl(url)
                dialog.cancel()
            } else {
                Toast.makeText(applicationContext, "Wrong url!!!", Toast.LENGTH_LONG).show()
            }
        })

        // Runs on each exit that goes through cancel: list pick, Save, Cancel, or back press (the
        // dialog is cancelable), so counting restarts after any of them.
        dialog.setOnCancelListener({
            buildLoads = 0
        })

        dialog.show()
    }
}
