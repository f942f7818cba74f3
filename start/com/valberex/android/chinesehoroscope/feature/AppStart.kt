/*
 * Runs the whole app once under Robolectric and prints what it shows rather than asserting. It
 * applies the locale, serves the entries file and stores any birth year. It then advances the
 * splash's three seconds and builds MainActivity from the very intent the splash started. It waits
 * for the day cards, prints titles, labels and each card's date, rating and content, and saves a
 * PNG; native graphics mode gives decorView.draw real pixels.
 */
package com.valberex.android.chinesehoroscope.feature

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import horoscopeapi.baseUrl
import horoscopeapi.startServer
import java.io.File
import java.time.Duration
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as Android does, under Robolectric: the launcher SplashActivity, its 3 s, then the
 * activity it opens. Settings: -Dlocale=en_US|zh_TW|zh_CN, -Dbirthyear=YYYY (none: first launch),
 * -Ddata=entries.json (required: runs the API stand-in on it), -Dscreenshot=path.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
  @Test
  fun start() {
    // The locale must be language_country; a value without an underscore fails the destructuring.
    val (language, country) = (System.getProperty("locale") ?: "en_US").split("_")
    Locale.setDefault(Locale(language, country))
    RuntimeEnvironment.setQualifiers("$language-r$country")
    val data = requireNotNull(System.getProperty("data")) { "-Ddata=FILE names the API stand-in's entries" }
    System.setProperty("zodiac.db.url", baseUrl(startServer(File(data))))
    System.getProperty("birthyear")?.let {
      val bp = BirthPreference(RuntimeEnvironment.getApplication())
      bp.birthyear = it
      bp.birthZodiac = it
    }

    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    println("Splash: ${splash.title}")
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    val next = shadowOf(splash).nextStartedActivity
    println("Splash finished: ${splash.isFinishing}; opens ${next.component?.className}")
    // Building from next hands MainActivity the splash's own intent, extras included.
    val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().visible().get()
    // A picker shown on a first launch is only reported and left open.
    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
      println("Birth year picker: ${shadowOf(it).title}")
    }
    val contents = listOf("pre_1", "tod", "tmr_1", "tmr_2", "tmr_3", "tmr_4", "tmr_5")
    val deadline = System.currentTimeMillis() + 10000
    // Unlike awaitCards in MainActivityTest, a timeout here does not fail: whatever the cards hold
    // at the deadline is printed.
    do {
      Thread.sleep(50)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    } while (System.currentTimeMillis() < deadline && contents.any { text(main, "tb_content_$it").isEmpty() })

    println("Main: ${main.title}")
    println("Buttons: ${text(main, "btn_daily_reading")} | ${text(main, "btn_personality_analysis")}")
    for (card in contents) {
      val rating = main.findViewById<RatingBar>(id(main, "rating_bar_$card")).rating
      println("$card: ${text(main, "tb_date_$card")} | $rating/5 | ${text(main, "tb_content_$card")}")
    }
    val decor = main.window.decorView
    // visible() attached the window, which gives decorView the size used for the bitmap.
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    decor.draw(Canvas(bitmap))
    // A relative path resolves against the working directory; the absolute form is printed.
    val png = File(System.getProperty("screenshot") ?: "target/main-screen.png").absoluteFile
    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Screenshot: $png")
  }

  private fun id(activity: AppCompatActivity, name: String) =
      activity.resources.getIdentifier(name, "id", activity.packageName)

  private fun text(activity: AppCompatActivity, name: String) =
      activity.findViewById<TextView>(id(activity, name)).text.toString()
}
