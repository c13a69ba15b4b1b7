// Stand-in for Facebook's ad service, which is not rebuilt here: nothing ever loads, as on a device
// that is offline. The banner is an empty view; an interstitial load reports its failure to the
// listener in its config, posted on the main looper.
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

interface Ad

class AdError(val errorCode: Int, val errorMessage: String)

enum class AdSize { BANNER_HEIGHT_50 }

interface InterstitialAdListener {
    fun onInterstitialDisplayed(ad: Ad)
    fun onInterstitialDismissed(ad: Ad)
    fun onError(ad: Ad?, adError: AdError?)
    fun onAdLoaded(ad: Ad)
    fun onAdClicked(ad: Ad)
    fun onLoggingImpression(ad: Ad)
}

class AdView(context: Context, placementId: String, adSize: AdSize) : View(context) {
    fun loadAd() {}
}

class InterstitialAd(context: Context, placementId: String) : Ad {
    class LoadAdConfig {
        var listener: InterstitialAdListener? = null
        fun withAdListener(listener: InterstitialAdListener) = apply { this.listener = listener }
        fun build() = this
    }

    fun buildLoadAdConfig() = LoadAdConfig()
    fun loadAd(config: LoadAdConfig) {
        // Always code -1, unlike Audience Network, which reports an offline load as
        // NETWORK_ERROR_CODE 1000.
        Handler(Looper.getMainLooper()).post { config.listener?.onError(this, AdError(-1, "No network")) }
    }
    fun isAdLoaded() = false
    fun show() {}
}
