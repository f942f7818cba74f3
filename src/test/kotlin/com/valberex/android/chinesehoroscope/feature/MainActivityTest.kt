package com.valberex.android.chinesehoroscope.feature

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.android.volley.NetworkDispatcher
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import horoscopeapi.baseUrl
import horoscopeapi.startServer
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Card id suffixes in day order: index i shows the day at offset i - 1, so pre_1 is yesterday,
   * tod (index 1) is today and tmr_5 is five days ahead.
   */
  private val cards = listOf("pre_1", "tod", "tmr_1", "tmr_2", "tmr_3", "tmr_4", "tmr_5")
  private lateinit var server: HttpServer

  /** The API stand-in, on entries for every zodiac and language from yesterday to five days ahead. */
  @Before
  fun startApi() {
    val entries = JsonObject()
    for (offset in -1..5) {
      val day = SimpleDateFormat("yyyy_MM_dd").format(dayAt(offset).time)
      for (lang in listOf("EN", "ZH", "SZH")) for (zodiac in BirthPreference(app()).zodiacs) {
        val id = "${day}_${lang}_$zodiac"
        entries.add(id, JsonObject().apply {
          addProperty("Id", id)
          // English content is just the zodiac and the offset ("horse 0" today), so a card's text
          // tells which zodiac and which day filled it.
          addProperty("content", if (lang == "EN") "$zodiac $offset" else "運势 $lang $zodiac $offset")
          addProperty("luckyNum", "8")
          // (offset + 1) % 5 + 1 cycles through 1 to 5: yesterday gives 0 % 5 + 1 = 1, today gives
          // 2 and offset 4 gives 5 % 5 + 1 = 1. Only today's pig entry gets the non-numeric
          // "soon", for the fallback test.
          addProperty("rate", if (zodiac == "pig" && offset == 0) "soon" else "${(offset + 1) % 5 + 1}")
        })
      }
    }
    val file = File.createTempFile("entries", ".json").apply { deleteOnExit(); writeText(entries.toString()) }
    // startServer's default port 0 lets the system pick a free port, which baseUrl reads back, so
    // tests never clash on a fixed port.
    server = startServer(file)
    System.setProperty("zodiac.db.url", baseUrl(server))
  }

  @After
  fun stopApi() {
    server.stop(0)
    System.clearProperty("zodiac.db.url")
  }

  @Test
  fun cardsShowEachDaysOwnDateContentAndRating() {
    val main = launch("1990")
    for ((i, card) in cards.withIndex()) {
      // Card i shows dayAt(i - 1), and its rating i % 5 + 1 is the entry formula with offset + 1 =
      // i, so today's card shows 2 stars.
      assertEquals(SimpleDateFormat("EEE yyy MMM d").format(dayAt(i - 1).time), text(main, "tb_date_$card"))
      assertEquals("horse ${i - 1}", text(main, "tb_content_$card"))
      assertEquals((i % 5 + 1).toFloat(), main.findViewById<RatingBar>(id(main, "rating_bar_$card")).rating)
    }
  }

  @Test
  @Config(qualifiers = "zh-rCN")
  fun chineseTextAndDateArriveIntact() {
    val main = launch("1990")
    val today = dayAt(0)
    // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one indexes the
    // seven characters; a Monday gives index 1.
    val weekday = "星期" + "日一二三四五六"[today.get(Calendar.DAY_OF_WEEK) - 1]
    assertEquals("$weekday ${SimpleDateFormat("yyyy年 M月 d日").format(today.time)}", text(main, "tb_date_tod"))
    assertEquals("運势 SZH horse 0", text(main, "tb_content_tod"))
  }

  @Test
  fun rateThatIsNotANumberGivesFallbackAndNoStars() {
    // Storing 1995 gives the pig cards. Only today's entry has rate "soon" and falls back;
    // tomorrow's card still shows its own text.
    val main = launch("1995")
    assertEquals("Contents are not avaliable. Please visit again.", text(main, "tb_content_tod"))
    assertEquals(0f, main.findViewById<RatingBar>(R.id.rating_bar_tod).rating)
    assertEquals("pig 1", text(main, "tb_content_tmr_1"))
  }

  @Test
  fun returnVisitGoesStraightToTheBirthZodiacsCards() {
    val main = launch("2000")
    assertNull(ShadowDialog.getLatestDialog())
    assertEquals("dragon", BirthPreference(main).clickedZodiac)
    assertEquals("dragon 0", text(main, "tb_content_tod"))
  }

  @Test
  fun firstLaunchAsksForTheBirthYearAndLoadsItsZodiac() {
    // null stores nothing, and launch then skips awaitCards because the cards wait on the picker.
    val main = launch(null)
    val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
    assertEquals("Your birth year", shadowOf(picker).title)
    assertEquals("Pick the year you were born to find your zodiac.", shadowOf(picker as AlertDialog).message)
    for (field in listOf("month", "day")) {
      // The month and day spinners are looked up by the platform's own ids, since only the year is
      // to be picked.
      assertEquals(View.GONE, picker.findViewById<View>(android.content.res.Resources.getSystem().getIdentifier(field, "id", "android")).visibility)
    }
    val minYear = Calendar.getInstance().apply { timeInMillis = picker.datePicker.minDate }.get(Calendar.YEAR)
    // The earliest selectable year must be the current year minus 117.
    assertEquals(dayAt(0).get(Calendar.YEAR) - 117, minYear)
    picker.updateDate(1990, 5, 1)
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    awaitCards(main)
    val bp = BirthPreference(main)
    assertEquals(listOf("1990", "horse", "horse"), listOf(bp.birthyear, bp.birthZodiac, bp.clickedZodiac))
    assertEquals("horse 0", text(main, "tb_content_tod"))
  }

  @Test
  fun closingTheFirstPickerUses1984() {
    val main = launch(null)
    ShadowDialog.getLatestDialog().dismiss()
    awaitCards(main)
    assertEquals(listOf("1984", "rat"), BirthPreference(main).let { listOf(it.birthyear, it.birthZodiac) })
    assertEquals("rat 0", text(main, "tb_content_tod"))
  }

  @Test
  fun tappingAZodiacSwapsHighlightsRemembersItAndLoadsItsCards() {
    val main = launch("1990")
    main.findViewById<ImageButton>(R.id.btn_tiger).performClick()
    // The other cards are already filled from horse, so awaitCards must wait for tiger's text, or
    // it would return before the reload.
    awaitCards(main, "tiger 0")
    assertEquals(R.drawable.s2_horse, image(main, R.id.btn_horse))
    assertEquals(R.drawable.s_tiger, image(main, R.id.btn_tiger))
    assertEquals("tiger", BirthPreference(main).clickedZodiac)
    // The zodiac menu is expected to scroll by two button widths, measured on the rat's button.
    assertEquals(main.findViewById<View>(R.id.btn_rat).width * 2, main.findViewById<HorizontalScrollView>(R.id.zodiacHorizontalMenu).scrollX)
  }

  @Test
  fun aLateAnswerForTheEarlierZodiacIsDroppedAndNoQueueIsAdded() {
    val main = launch("1990")
    // Counts live Volley NetworkDispatcher threads. Each started RequestQueue adds its own, so an
    // unchanged count afterwards shows that no queue was added.
    val dispatchers = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher } }
    val before = dispatchers()
    val held = CompletableFuture<HttpExchange>()
    // HttpServer routes to the longest matching context, so today's English tiger request reaches
    // this handler, which stores the exchange and never answers it.
    server.createContext("/get/horoscope/${SimpleDateFormat("yyyy_MM_dd").format(dayAt(0).time)}_EN_tiger") { held.complete(it) }
    main.findViewById<ImageButton>(R.id.btn_tiger).performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    main.findViewById<ImageButton>(R.id.btn_ox).performClick()
    awaitCards(main, "ox 0")
    val late = """{"content": "tiger 0", "rate": "1"}""".toByteArray()
    // Answers the held tiger request only after ox's cards show, waiting up to 5 s for that
    // request to have arrived.
    held.get(5, TimeUnit.SECONDS).run { sendResponseHeaders(200, late.size.toLong()); responseBody.use { it.write(late) } }
    // About half a second of sleeps and looper runs gives the late reply time to be delivered
    // before the check.
    repeat(25) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    assertEquals("ox 0", text(main, "tb_content_tod"))
    assertEquals(before, dispatchers())
  }

  @Test
  fun personalityShowsTheZodiacsYearsAndTextThenDailyReadingReloads() {
    val main = launch("1990")
    main.findViewById<View>(R.id.btn_personality_analysis).performClick()
    // Years run every 12 from 1930 and stop before the current year, because until excludes it.
    val years = (1930 until dayAt(0).get(Calendar.YEAR) step 12).joinToString(", ")
    assertEquals("Years of birth : $years\n\nHorses are lively, free-spirited and warm.", text(main, "tv_personality_analysis"))
    assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.content_scroll_view).visibility)

    // Clearing today's card makes awaitCards wait for a real reload rather than accept the text
    // already there.
    main.findViewById<TextView>(R.id.tb_content_tod).text = ""
    main.findViewById<View>(R.id.btn_daily_reading).performClick()
    awaitCards(main)
    assertEquals(View.VISIBLE, main.findViewById<View>(R.id.content_scroll_view).visibility)
    assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.tv_personality_analysis).visibility)
    assertEquals("horse 0", text(main, "tb_content_tod"))
  }

  @Test
  fun mySignGoesBackToTheBirthZodiac() {
    val main = launch("1990")
    main.findViewById<ImageButton>(R.id.btn_tiger).performClick()
    awaitCards(main, "tiger 0")
    shadowOf(main).clickMenuItem(R.id.sm_my_sign)
    awaitCards(main, "horse 0")
    assertEquals("horse", BirthPreference(main).clickedZodiac)
    assertEquals(R.drawable.s2_tiger, image(main, R.id.btn_tiger))
    assertEquals(R.drawable.s_horse, image(main, R.id.btn_horse))
  }

  @Test
  fun todayShowsTheCardsFocusedOnToday() {
    val main = launch("1990")
    main.findViewById<View>(R.id.btn_personality_analysis).performClick()
    shadowOf(main).clickMenuItem(R.id.sm_today)
    assertEquals(View.VISIBLE, main.findViewById<View>(R.id.content_scroll_view).visibility)
    assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.tv_personality_analysis).visibility)
    assertEquals(main.findViewById<View>(R.id.content_layout_tod), main.findViewById<LinearLayout>(R.id.content_linear_layout).focusedChild)
  }

  @Test
  fun shareOffersTodaysCardToEveryTextAppButFacebook() {
    val main = launch("1990")
    for (pkg in listOf("com.facebook.katana", "org.example.notes")) {
      val component = ComponentName(pkg, "$pkg.Share")
      shadowOf(main.packageManager).addActivityIfNotPresent(component)
      shadowOf(main.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SEND, "text/plain"))
    }
    shadowOf(main).clickMenuItem(R.id.sm_share)
    val chooser = shadowOf(main).nextStartedActivity
    val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals("org.example.notes", send.`package`)
    // The shared text is the zodiac, today's rating of 2 as 2.0/5, today's date text and today's
    // content.
    assertEquals("horse 2.0/5 ${text(main, "tb_date_tod")} horse 0", send.getStringExtra(Intent.EXTRA_TEXT))
    assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.size)
  }

  @Test
  fun changeBirthYearChangesTheZodiacAndClosingKeepsIt() {
    val main = launch("1990")
    shadowOf(main).clickMenuItem(R.id.sm_change_birth)
    val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
    picker.updateDate(2000, 0, 1)
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    awaitCards(main, "dragon 0")
    assertEquals("dragon", BirthPreference(main).birthZodiac)

    shadowOf(main).clickMenuItem(R.id.sm_change_birth)
    // Closing the picker after a year was stored keeps 2000, unlike the 1984 of a first launch.
    ShadowDialog.getLatestDialog().dismiss()
    awaitCards(main, "dragon 0")
    assertEquals("2000", BirthPreference(main).birthyear)
  }

  @Test
  fun privacyPolicyOpensThePolicyPage() {
    val main = launch("1990")
    shadowOf(main).clickMenuItem(R.id.sm_privacy_policy)
    val view = shadowOf(main).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, view.action)
    assertEquals(Uri.parse("https://policy.example/privacy-policy/"), view.data)
  }

  private fun app() = org.robolectric.RuntimeEnvironment.getApplication()

  private fun dayAt(offset: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }

  /** MainActivity as the splash opens it, with [year] stored as the birth year as the picker does. */
  private fun launch(year: String?): MainActivity {
    // Writing this before the activity is built makes it find a birth year and skip the picker.
    year?.let { BirthPreference(app()).apply { birthyear = it; birthZodiac = it } }
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
    if (year != null) awaitCards(main)
    return main
  }

  /** Runs the main looper until every card is filled and today's holds [today], if given. */
  private fun awaitCards(main: MainActivity, today: String? = null) {
    // Allows ten seconds. Each round sleeps 20 ms so Volley's background threads can answer, then
    // runs the paused main looper for 100 ms so their posted results reach the views.
    val deadline = System.currentTimeMillis() + 10000
    do {
      Thread.sleep(20)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
      val done = cards.all { text(main, "tb_content_$it").isNotEmpty() } && (today == null || text(main, "tb_content_tod") == today)
    } while (!done && System.currentTimeMillis() < deadline)
    // Fails when the loop ended at the deadline rather than on done.
    assertTrue("cards did not fill", System.currentTimeMillis() < deadline)
  }

  private fun id(main: MainActivity, name: String) = main.resources.getIdentifier(name, "id", main.packageName)

  private fun text(main: MainActivity, name: String) = main.findViewById<TextView>(id(main, name)).text.toString()

  private fun image(main: MainActivity, button: Int) = shadowOf(main.findViewById<ImageButton>(button).drawable).createdFromResId
}
