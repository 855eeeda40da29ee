/*
 * Robolectric tests drive MainActivity by calling its WebView clients' callbacks directly rather
 * than loading real pages. The `controller` field is rebuilt for each test instance, and the
 * `webView` getter always reads the current activity, so it also follows `recreate()` and the
 * replaced controller. Several helpers depend on the order of calls: `openDialog()` needs a fresh
 * count of `#build` loads, and `tapLink()` must run before `siteFragment()` returns non-null.
 */
package com.torvilix.app

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val home = "https://headlines.example/#/"
    private val build = "https://headlines.example/#build"
    private val page = "https://headlines.example/story"
    private var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val webView: WebView get() = controller.get().findViewById(R.id.mWebView)

    /**
     * Each call stands for a finished page load; `times` repeats the same URL, which is how the
     * `#build` count is advanced.
     */
    private fun load(url: String, times: Int = 1) = repeat(times) { shadowOf(webView).webViewClient.onPageFinished(webView, url) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idling the main looper after the click lets posted work, such as dismissing the dialog or
     * showing the toast, finish before the caller asserts.
     */
    private fun Dialog.click(id: Int) = findViewById<TextView>(id).performClick().also { idle() }

    /** The fifth "#build" load opens the dialog; another page does not count. */
    private fun openDialog(): Dialog {
        val before = ShadowDialog.getLatestDialog()
        load(build, 4)
        load(home)
        // No new dialog may appear yet: four `#build` loads plus the home load fall short.
        assertSame(before, ShadowDialog.getLatestDialog())
        load(build)
        return ShadowDialog.getLatestDialog().also { assertNotSame(before, it); assertTrue(it.isShowing) }
    }

    /**
     * Pending transactions run first so a fragment added through a commit is found; the result is
     * null when the container is empty.
     */
    private fun siteFragment() = controller.get().supportFragmentManager.run {
        executePendingTransactions()
        findFragmentById(R.id.container) as SiteFragment?
    }

    private fun tapLink(): View {
        // This uses the String overload of `shouldOverrideUrlLoading` on the main WebView, and the
        // tap must open a SiteFragment that loads `page`.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, page)
        return siteFragment()!!.requireView().also { it.assertLoads(page) }
    }

    private val View.siteWebView: WebView get() = findViewById(R.id.webView)

    /**
     * The progress bar must stay visible until `onPageFinished` and be gone after it.
     */
    private fun View.assertLoads(url: String) {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        assertEquals(url, shadowOf(siteWebView).lastLoadedUrl)
        assertEquals(View.VISIBLE, progressBar.visibility)
        shadowOf(siteWebView).webViewClient.onPageFinished(siteWebView, url)
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun launchLoadsHomePageWithJavaScriptOnAndFileAccessOff() {
        assertEquals(home, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertFalse(webView.settings.allowFileAccess)
        // The activity exposes itself through a static getter, which must be cleared once it is
        // destroyed.
        assertSame(controller.get(), MainActivity.getInstance())
        controller.destroy()
        assertNull(MainActivity.getInstance())
    }

    @Test
    fun urlExtraIsLoadedAndCountStartsAtFive() {
        // The URL in the `url` extra must be the first URL loaded. The extra `#build` load below
        // must not bring the dialog forward, because `openDialog()` still asserts no dialog until
        // its own fifth load.
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("url", build)).setup()
        assertEquals(build, shadowOf(webView).lastLoadedUrl)
        load(build)
        openDialog()
    }

    @Test
    fun dialogShowsUserAgentUrlAndPresets() {
        val dialog = openDialog()
        assertEquals(webView.settings.userAgentString, dialog.findViewById<TextView>(R.id.userAgentTV).text.toString())
        assertEquals(home, dialog.findViewById<EditText>(R.id.editText).text.toString())
        val list = dialog.findViewById<ListView>(R.id.listView)
        // The preset list must hold exactly these two URLs in this order.
        assertEquals(listOf("https://dev.stories.example/#/", "https://stories.example/#/"), List(list.count) { list.getItemAtPosition(it) })
    }

    @Test
    fun pickingPresetLoadsItAndClosesDialog() {
        val dialog = openDialog()
        dialog.findViewById<ListView>(R.id.listView).performItemClick(null, 1, 1)
        idle()
        assertEquals("https://stories.example/#/", shadowOf(webView).lastLoadedUrl)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun saveRejectsWrongUrlAndLoadsValidOne() {
        val dialog = openDialog()
        dialog.findViewById<EditText>(R.id.editText).setText("not a url")
        dialog.click(R.id.saveBtn)
        // Text that is rejected shows this toast and leaves the dialog open.
        assertEquals("Wrong url!!!", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.editText).setText(page)
        dialog.click(R.id.saveBtn)
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun cancelOrBackClosesDialogAndStartsCountAgain() {
        val dialog = openDialog()
        dialog.click(R.id.cancelBtn)
        assertFalse(dialog.isShowing)
        // Opening the dialog again needs the full run of loads, which shows that cancel reset the
        // count; the same is then checked for back.
        val again = openDialog()
        again.onBackPressed()
        idle()
        assertFalse(again.isShowing)
        openDialog()
    }

    @Test
    fun linksTappedInBothWebViewsLoadInSiteFragment() {
        val view = tapLink()
        // The proxy answers every method call with the home Uri, so the request's URL is home.
        // This covers the `WebResourceRequest` overload in the fragment's own WebView.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(home) }
        shadowOf(view.siteWebView).webViewClient.shouldOverrideUrlLoading(view.siteWebView, request as WebResourceRequest)
        view.assertLoads(home)
    }

    @Test
    fun closeButtonRemovesSiteFragment() {
        tapLink().findViewById<View>(R.id.closeBtn).performClick()
        assertNull(siteFragment())
    }

    @Test
    fun recreateRestoresBothWebViews() {
        // Entries pushed to history give each WebView a current URL; `recreate()` must save and
        // restore both.
        shadowOf(webView).pushEntryToHistory(build)
        shadowOf(tapLink().siteWebView).pushEntryToHistory(home)
        controller.recreate()
        assertEquals(build, webView.url)
        assertEquals(home, siteFragment()!!.requireView().siteWebView.url)
    }
}
