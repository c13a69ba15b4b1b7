// Stand-in for the OneSignal push-notification service, which is not rebuilt here: the calls that
// HomeActivity makes, doing nothing.
package com.onesignal

import android.content.Context

object OneSignal {
    enum class LOG_LEVEL { VERBOSE, NONE }
    enum class OSInFocusDisplayOption { Notification }

    fun setLogLevel(logLevel: LOG_LEVEL, visualLogLevel: LOG_LEVEL) {}
    fun startInit(context: Context) = Builder()

    class Builder {
        fun inFocusDisplaying(option: OSInFocusDisplayOption) = this
        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean) = this
        fun init() {}
    }
}
