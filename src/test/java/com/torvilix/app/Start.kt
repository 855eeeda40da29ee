// The app's start, as README says: Robolectric, a device's stand-in, launches MainActivity.
package com.torvilix.app

import android.content.Intent
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        // The URL comes from the `url` system property; if that is unset, `getProperty` returns
        // null and a null extra is put.
        val intent = Intent().putExtra("url", System.getProperty("url"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The shadow's last loaded URL shows what the activity chose to open at launch.
        println("MainActivity loaded " + shadowOf(activity.findViewById<WebView>(R.id.mWebView)).lastLoadedUrl)
    }
}
