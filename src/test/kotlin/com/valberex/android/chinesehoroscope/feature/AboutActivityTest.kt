/*
 * Starts AboutActivity under a zh-rTW configuration and checks that its title, about text and
 * reminder text come from the Taiwan-localized resources.
 */
package com.valberex.android.chinesehoroscope.feature

import android.widget.TextView
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

  @Test
  @Config(qualifiers = "zh-rTW")
  fun showsVersionThisYearAndTextsInTheUsersLanguage() {
    val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
    val year = Calendar.getInstance().get(Calendar.YEAR)
    assertEquals("生肖運程", about.title)
    assertEquals("Version 2.0.0 \n\n Copyright © $year 十二生肖的每日運程。", about.findViewById<TextView>(R.id.about_content).text)
    assertEquals("運程內容僅供娛樂。", about.findViewById<TextView>(R.id.reminder).text)
  }
}
