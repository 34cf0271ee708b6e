// Stand-in for the ad service (com.google.android.gms.ads), which is not served here: only the
// members that the app calls. It serves no ads: every request fails with "no fill".
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

object MobileAds {
    /**
     * Runs the listener at once with no status, where the real SDK passes an InitializationStatus
     * once setup completes.
     */
    fun initialize(context: Context, listener: () -> Unit) {
        println("MobileAds stand-in initialized")
        listener()
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val code: Int, val message: String) {
    override fun toString() = "LoadAdError(code=$code, message=$message)"
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var adListener: AdListener? = null

    // Answers like a request that found no ad, once the listener set after loadAd can hear it.
    fun loadAd(request: AdRequest) {
        post { adListener?.onAdFailedToLoad(LoadAdError(3, "No fill")) }
    }
}
