// Stand-in for Google's ad service, which is not rebuilt here: nothing ever loads, as on a device that
// is offline. A load reports its failure to the listener set by then, posted on the main looper.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

enum class AdSize { SMART_BANNER }

class LoadAdError

open class AdListener {
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

private fun failLater(listener: () -> AdListener?) {
    Handler(Looper.getMainLooper()).post { listener()?.onAdFailedToLoad(LoadAdError()) }
}

class AdView(context: Context) : View(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    fun setAdSize(adSize: AdSize) {}
    /**
     * No check that size and unit ID are set, unlike Google Mobile Ads, whose loadAd throws
     * IllegalStateException without them.
     */
    fun loadAd(adRequest: AdRequest) = failLater { adListener }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    val isLoaded = false
    fun loadAd(adRequest: AdRequest) = failLater { adListener }
    fun show() {}
}
