// Stand-in for AdMob (com.google.android.gms.ads), which no registry here serves: only what the
// app calls. It shows no ads and contacts no server; the banner is a plain grey strip.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

object MobileAds {
  var initializedWith: String? = null
    private set

  fun initialize(context: Context, appId: String) {
    initializedWith = appId
  }
}

class AdRequest private constructor() {
  class Builder {
    fun build() = AdRequest()
  }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
  var request: AdRequest? = null
    private set

  fun loadAd(request: AdRequest) {
    this.request = request
    setBackgroundColor(Color.LTGRAY)
  }
}
