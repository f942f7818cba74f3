// Stand-in for AdMob (com.google.android.gms.ads), which no registry here serves: only what the
// app calls. It shows no ads and contacts no server; a loaded banner is a plain grey strip.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

object MobileAds {
  /**
   * Ignores both arguments, unlike AdMob, which starts its SDK here.
   */
  fun initialize(context: Context, appId: String) {}
}

class AdRequest private constructor() {
  class Builder {
    fun build() = AdRequest()
  }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
  fun loadAd(request: AdRequest) {
    setBackgroundColor(Color.LTGRAY)
  }
}
