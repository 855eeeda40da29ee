// Stand-in for the OneSignal push SDK's 3.x API, which the registries here do not serve: only the members
// that the app calls. init() logs the options that it was given; no notification is delivered.
package com.onesignal

import android.content.Context
import android.util.Log

object OneSignal {

    enum class OSInFocusDisplayOption { Notification }

    fun startInit(context: Context) = Builder()

    class Builder {
        private val options = mutableMapOf<String, Any>()

        fun inFocusDisplaying(option: OSInFocusDisplayOption) = apply { options["inFocusDisplaying"] = option }

        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean) = apply { options["unsubscribeWhenNotificationsAreDisabled"] = set }

        fun init() = Log.i("OneSignal", "init: $options")
    }
}
