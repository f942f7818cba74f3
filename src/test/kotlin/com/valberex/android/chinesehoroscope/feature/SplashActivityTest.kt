/*
 * Tests SplashActivity by advancing the main looper's clock. The splash must open MainActivity and
 * finish at three seconds, and must open it only once when one splash is destroyed early and
 * another is recreated. Each locale must get its own title and background, and MainActivity's
 * toolbar menu must follow the same locale.
 */
package com.valberex.android.chinesehoroscope.feature

import android.os.Looper
import android.support.v7.widget.Toolbar
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

  @Test
  fun opensMainActivityAfterThreeSecondsAndCloses() {
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    // 2900 ms is just short of the three-second delay, so the splash must not be finishing yet;
    // the next 100 ms crosses it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
    assertFalse(splash.isFinishing)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    assertTrue(splash.isFinishing)
  }

  @Test
  fun leavingOrTurningDuringTheSplashOpensTheMainScreenAtMostOnce() {
    // The first splash is destroyed before its delay and the second is recreated. After 3000 ms
    // the application must have recorded exactly one MainActivity start, so the second
    // nextStartedActivity is null.
    Robolectric.buildActivity(SplashActivity::class.java).setup().pause().stop().destroy()
    Robolectric.buildActivity(SplashActivity::class.java).setup().recreate()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
    val app = shadowOf(RuntimeEnvironment.getApplication())
    assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component?.className)
    assertNull(app.nextStartedActivity)
  }

  @Test
  fun eachLanguageGetsItsOwnTitleBackgroundAndMenu() {
    val expected = listOf(
        Triple(Locale("en", "US"), "Chinese Horoscope", R.drawable.open_screen_en_v2) to "My sign",
        Triple(Locale("zh", "TW"), "生肖運程", R.drawable.open_screen_zh_v2) to "我的生肖",
        Triple(Locale("zh", "CN"), "生肖运程", R.drawable.open_screen_szh_v2) to "我的生肖")
    for ((setting, mySign) in expected) {
      val (locale, title, background) = setting
      // Both the default Locale and the resource qualifiers are switched, so resources and
      // Locale-based formatting agree for each language.
      Locale.setDefault(locale)
      RuntimeEnvironment.setQualifiers("${locale.language}-r${locale.country}")
      val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
      assertEquals(title, splash.title)
      assertEquals(background, shadowOf(splash.findViewById<android.view.View>(R.id.mainSplash).background).createdFromResId)

      // Storing a birth year lets MainActivity open without the picker.
      BirthPreference(splash).apply { birthyear = "1990"; birthZodiac = "1990" }
      val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
      shadowOf(Looper.getMainLooper()).idle()
      val menu = main.findViewById<Toolbar>(android.support.v7.appcompat.R.id.action_bar).menu
      assertEquals(title, main.title)
      assertEquals(mySign, menu.findItem(R.id.sm_my_sign).title)
    }
  }
}
