package com.valberex.android.chinesehoroscope.feature

import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.flurry.android.FlurryAgent
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/**
 * Main screen. It shows seven daily cards, from yesterday through five days ahead, for the clicked
 * zodiac, fetched from the horoscope API. It also shows a personality text for that zodiac. Every
 * UI string is read from the raw horoscope_translations JSON, keyed by a language code of EN, ZH
 * or SZH.
 */
class MainActivity : AppCompatActivity() {

  private val TAG = "MainActivity"
  private val DEFAULT_ZODIAC_YEAR = "1984"
  private val ZODIAC_DB_URL = System.getProperty("zodiac.db.url", "https://horoscope-api.example/get/horoscope/")
  private var Language = ""
  /**
   * The order matters in three places. Index i is paired with year 1924 + i in onCreate. The menu
   * scroll offset in goToGame is the button width times this index. The personality lookup also
   * uses this index. So the order must match both the 12-year cycle starting at rat and the button
   * order in the layout.
   */
  val zodiacs: Array<String> = arrayOf(
      "rat",
      "ox",
      "tiger",
      "rabbit",
      "dragon",
      "snake",
      "horse",
      "sheep",
      "monkey",
      "rooster",
      "dog",
      "pig")

  private val VERVOSE = ""

  private val FLURRY_APIKEY: String = "YOUR_FLURRY_API_KEY";

  // One queue for the screen's life, stopped in onDestroy.
  private lateinit var Vqueue: RequestQueue

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_main)
    val ctx = this
    Vqueue = Volley.newRequestQueue(this)

    // 600000 ms means a session continues if the app returns within 10 minutes.
    FlurryAgent.Builder()
        .withLogEnabled(true)
        .withCaptureUncaughtExceptions(true)
        .withContinueSessionMillis(600000)
        .withLogLevel(Log.INFO)
        .build(this, FLURRY_APIKEY)

    // Initialize mobile ads
    MobileAds.initialize(ctx, "YOUR_ADMOB_APP_ID")

    // Load banner addsView
    val adView = findViewById<AdView>(R.id.adView)
    val adRequest = AdRequest.Builder().build()
    adView.loadAd(adRequest)

    // This code picks the column in every translation lookup. getString throws JSONException when
    // a key lacks EN, ZH or SZH.
    val Language = findUserLanguage()

    val myJson = resources.openRawResource(R.raw.horoscope_translations).bufferedReader().use { it.readText() }
    val jsonObject: JSONObject = JSONObject(myJson)

    val title: String = jsonObject.getJSONObject("title").getString(Language)
    setTitle(title)

    val dailyReadingBtn: Button = findViewById(R.id.btn_daily_reading)
    dailyReadingBtn.text = jsonObject.getJSONObject("daily_reading").getString(Language)

    val personalityAnalysisBtn: Button = findViewById(R.id.btn_personality_analysis)
    personalityAnalysisBtn.text = jsonObject.getJSONObject("personality").getString(Language)

    val bp = BirthPreference(ctx)
    val birthyear = bp.birthyear

    // This enables the clicking on zodiac buttons
    setupZodiacButtons()

    // When MainActivity is first created, ask users to input their birth year
    // if zodiacs are not selected (first app execution).
    // When goToGame is executed (by inputBirthYear method), the app will have its
    // default zodiac to display.
    // When the app does not have default zodiac (When don't know the user's birth year),
    // DEFAULT_ZODIAC_YEAR will be used

    if (birthyear.length == 0) {
      // No content is loaded here. goToGame runs from the dialog's dismiss listener, so the cards
      // stay empty until the dialog closes.
      inputBirthYear()
    } else {

      val bzodiac = bp.birthZodiac

      // When just accessing into main activity, set clicked Zodiac to be birth zodiac
      // and start the game with the birth zodiac
      bp.clickedZodiac = bzodiac
      goToGame(bzodiac)
    }

    // Set personality analysis texts
    // Each text is prefixed with the output of addYearToPersonalityText function.

    val personalityTexts: Array<String> = arrayOf(jsonObject.getJSONObject("rat_personality").getString(Language), jsonObject.getJSONObject("ox_personality").getString(Language),
                                               jsonObject.getJSONObject("tiger_personality").getString(Language), jsonObject.getJSONObject("rabbit_personality").getString(Language),
                                               jsonObject.getJSONObject("dragon_personality").getString(Language), jsonObject.getJSONObject("snake_personality").getString(Language),
                                               jsonObject.getJSONObject("horse_personality").getString(Language), jsonObject.getJSONObject("sheep_personality").getString(Language),
                                               jsonObject.getJSONObject("monkey_personality").getString(Language), jsonObject.getJSONObject("rooster_personality").getString(Language),
                                               jsonObject.getJSONObject("dog_personality").getString(Language), jsonObject.getJSONObject("pig_personality").getString(Language))
    // 1924 is paired with index 0 (rat), so 1928 pairs with index 4 (dragon).
    val startYear: Int = 1924
    for (i in 0..11) {
      // Each text gets a prefix such as "<year_of_birth label> : 1924, 1936, ..." up to the last
      // cycle year before the current year. Two newlines follow, then the original text.
      personalityTexts[i] = addYearToPersonalityText(startYear + i, personalityTexts[i]) + personalityTexts[i]
    }

    // assign reference to button and set button click event if user switch buttons
    val btn_daily_reading: Button = findViewById<Button>(R.id.btn_daily_reading)
    // Daily reading restores the highlight colours and hides the personality text. It then calls
    // goToGame again, which re-requests all seven days for the clicked zodiac.
    btn_daily_reading.setOnClickListener {

      // change buttons' background colors and text in the pop-up window depends on whether or not the buttons are clicked
      // #ffca00 bright yellow = clicked, #bb9413 dim yellow = NOT clicked
      val btnD = findViewById<Button>(R.id.btn_daily_reading)
      btnD.setBackgroundColor(Color.parseColor("#ffca00"))
      val btnP = findViewById<Button>(R.id.btn_personality_analysis)
      btnP.setBackgroundColor(Color.parseColor("#bb9413"))

      val tvPA: TextView = findViewById(R.id.tv_personality_analysis)
      tvPA.setVisibility(View.INVISIBLE)
      val curZodiac = BirthPreference(ctx).clickedZodiac
      goToGame(curZodiac)
      val scrollView = findViewById<HorizontalScrollView>(R.id.content_scroll_view)
      scrollView.setVisibility(View.VISIBLE)
    }

    val btn_personality_analysis: Button = findViewById<Button>(R.id.btn_personality_analysis)
    btn_personality_analysis.setOnClickListener {
      val scrollView = findViewById<HorizontalScrollView>(R.id.content_scroll_view)
      scrollView.setVisibility(View.INVISIBLE)
      val btnD = findViewById<Button>(R.id.btn_daily_reading)
      btnD.setBackgroundColor(Color.parseColor("#bb9413"))
      val btnP = findViewById<Button>(R.id.btn_personality_analysis)
      btnP.setBackgroundColor(Color.parseColor("#ffca00"))

      // getting user current zodiac year
      val curZodiac = BirthPreference(ctx).clickedZodiac
      // The stored clicked zodiac must be one of the names in zodiacs for this index to select the
      // right text.
      val zindex = zodiacs.indexOf(curZodiac)

      val personalityText = personalityTexts[zindex]
      val tvPA: TextView = findViewById(R.id.tv_personality_analysis)
      tvPA.text = personalityText
      tvPA.setVisibility(View.VISIBLE)
    }
  }

  override fun onDestroy() {
    Vqueue.stop()
    super.onDestroy()
  }

  /**
   * Maps the default locale to one of three codes. zh_CN gives SZH, any other zh locale (for
   * example zh_TW) gives ZH, and everything else gives EN. take(5) lets "zh_CN_#Hans" still match
   * zh_CN.
   */
  private fun findUserLanguage(): String {
    var Language = Locale.getDefault().toString()
    val parts: List<String> = Language.split("_")
    Language = parts[0]
    val stripLanguage = Locale.getDefault().toString().take(5)
    if (stripLanguage == "zh_CN") {
      Language = "SZH"
    } else if (Language == "zh") {
      Language = "ZH"
    } else {
      Language = "EN"
    }
    return Language
  }

  /**
   * Used as a lock while contents reload. Buttons are disabled in inputBirthYear and in the zodiac
   * click listener, and re-enabled at the end of goToGame's delayed block.
   */
  private fun zodiacButtonEnable(enable: Boolean) {
    // Enable or disable all zodiac buttons
    findViewById<ImageButton>(R.id.btn_rat).setEnabled(enable)
    findViewById<ImageButton>(R.id.btn_ox).setEnabled(enable)
    findViewById<ImageButton>(R.id.btn_tiger).setEnabled(enable)
    findViewById<ImageButton>(R.id.btn_rabbit).setEnabled(enable)
    findViewById<ImageButton>(R.id.btn_dragon).setEnabled(enable)
    findViewById<ImageButton>(R.id.btn_snake).setEnabled(enable)
    findViewById<ImageButton>(R.id.btn_horse).setEnabled(enable)
    findViewById<ImageButton>(R.id.btn_sheep).setEnabled(enable)
    findViewById<ImageButton>(R.id.btn_monkey).setEnabled(enable)
    findViewById<ImageButton>(R.id.btn_rooster).setEnabled(enable)
    findViewById<ImageButton>(R.id.btn_dog).setEnabled(enable)
    findViewById<ImageButton>(R.id.btn_pig).setEnabled(enable)
  }

  /**
   * Asks for the birth year with a date picker. onDateSet only stores the year. Loading happens in
   * the dismiss listener, because that runs whether the dialog is confirmed, cancelled or closed
   * with back.
   */
  private fun inputBirthYear() {

    // Disable all zodiac buttons until the contents are reloaded
    zodiacButtonEnable(false)

    val ctx = this
    val bPreference = BirthPreference(ctx)

    // Get a Calendar object with current time
    val cal = Calendar.getInstance()
    // Read the current DAY, MONTH, YEAR
    val day = cal.get(Calendar.DAY_OF_MONTH)
    val month = cal.get(Calendar.MONTH)
    val year = cal.get(Calendar.YEAR)
    var curLanguage = findUserLanguage()

    // add day month and year to DatePickDialog
    val datePickdialog = DatePickerDialog(ctx, android.R.style.Theme_Holo_Dialog, object: DatePickerDialog.OnDateSetListener {

      override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {

        // Store the picked year as birth year and birth zodiac
        bPreference.birthyear = year.toString()
        bPreference.birthZodiac = year.toString()

        val bzodiac = bPreference.birthZodiac
        bPreference.clickedZodiac = bzodiac
      }
    }, year, month, day)

    var myJson = resources.openRawResource(R.raw.horoscope_translations).bufferedReader().use { it.readText() }
    var jsonObject: JSONObject = JSONObject(myJson)

    val title = jsonObject.getJSONObject("birth_input_title").getString(curLanguage)
    val message = jsonObject.getJSONObject("birth_input_message").getString(curLanguage)

    datePickdialog.setTitle(title)
    datePickdialog.setMessage(message)

    val datePicker = datePickdialog.getDatePicker()
    // Selectable range runs from 117 years ago up to now, so a future birth year cannot be picked.
    datePicker.maxDate = Calendar.getInstance().getTimeInMillis()

    // set min date
    var cal2 = Calendar.getInstance()
    cal2.add(Calendar.YEAR, -117) // 117 years old will be the oldest
    datePicker.minDate = cal2.getTimeInMillis()

    // The fallback only applies when no year was ever stored. When this is reached from "change
    // birth year", cancelling keeps the earlier year, because it is not cleared first.
    datePickdialog.setOnDismissListener {
      // If no birth year was picked, use the default
      val babyInYear = bPreference.birthyear

      if (babyInYear.length == 0) {
        bPreference.birthyear = DEFAULT_ZODIAC_YEAR
        bPreference.birthZodiac = DEFAULT_ZODIAC_YEAR
      }

      // The birth zodiac becomes the user's current zodiac
      val bzodiac = bPreference.birthZodiac
      bPreference.clickedZodiac = bzodiac
      goToGame(bzodiac)
    }

    // show() must come before the findViewById calls below. A dialog's views do not exist until it
    // is shown, so the lookups would return null.
    datePickdialog.show()

    // Only the year is picked, so hide the month and day spinners
    val mymonth = datePickdialog.findViewById<View>(
        Resources.getSystem().getIdentifier("android:id/month", null, null))
    mymonth?.setVisibility(View.GONE)
    val myday = datePickdialog.findViewById<View>(
        Resources.getSystem().getIdentifier("android:id/day", null, null))
    myday?.setVisibility(View.GONE)
  }

  /**
   * Highlights daily reading and sizes the seven cards to the screen width, so the horizontal
   * scroll moves one day per screen. After 100 ms it requests all seven days and scrolls the
   * zodiac menu to the shown zodiac.
   */
  private fun goToGame(zodiac: String) {
    // By default, show Daily_Reading as selected and Personality_Analysis as not selected
    val btnD = findViewById<Button>(R.id.btn_daily_reading)
    btnD.setBackgroundColor(Color.parseColor("#ffca00"))
    val btnP = findViewById<Button>(R.id.btn_personality_analysis)
    btnP.setBackgroundColor(Color.parseColor("#bb9413"))

    // set the content textviews' width to the screen width
    val displayMetrics = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(displayMetrics)

    val screenWidth = displayMetrics.widthPixels

    val ItemOnSight: Array<TextView> = arrayOf(findViewById<TextView>(R.id.tb_content_pre_1), findViewById<TextView>(R.id.tb_content_tod), findViewById<TextView>(R.id.tb_content_tmr_1),
                                               findViewById<TextView>(R.id.tb_content_tmr_2), findViewById<TextView>(R.id.tb_content_tmr_3), findViewById<TextView>(R.id.tb_content_tmr_4),
                                               findViewById<TextView>(R.id.tb_content_tmr_5))
    for (i in ItemOnSight) changeContentWidth(i, screenWidth)

    // Load the contents after a short delay
    Handler().postDelayed({

      // Changing the button images according to their actions
      // Each ZodiacAbbr has such ID:
      //    1. bottom button: btn_ + ZodiacAbbr (i.e., btn_rat)
      //    2. top image associated to bottom button: s_ + ZodiacAbbr
      //    3. top clicked image associated to bottom button (by default, it is yellow background for first clicked): s2_ + ZodiacAbbr

      changeButtonColor("btn_$zodiac", "s_$zodiac")

      // Interactive with the API to get the corresponding horoscopes
      val calendar: Calendar = Calendar.getInstance()
      // yyyy_MM_dd goes into the API URL. The readable format uses the default locale, so weekday
      // and month names follow the device language. It always yields four space-separated parts,
      // which properChineseDateFormat relies on.
      val simpleDateFormat = SimpleDateFormat("yyyy_MM_dd")
      val simpleDateFormatV = SimpleDateFormat("EEE yyy MMM d")

      val Language = findUserLanguage()

      // [Get info from this day and a few days after]

      // this day -1
      calendar.add(Calendar.DAY_OF_MONTH, -1)
      // get zodiac url for pre 1
      var zodiac_db = createZodiacDbUrl(zodiac, simpleDateFormat.format(calendar.time))
      var zodiac_readable_date = simpleDateFormatV.format(calendar.time)

      // if Language is Chinese, we want to make sure user see properly formatted Chinese characters and date
      if (Language == "ZH" || Language == "SZH")
          zodiac_readable_date = properChineseDateFormat(zodiac_readable_date, Language)

      // this day
      calendar.add(Calendar.DAY_OF_MONTH, 1)
      // get zodiac url for Today
      var zodiac_todb = createZodiacDbUrl(zodiac, simpleDateFormat.format(calendar.time))
      var zodiac_readable_date_tod = simpleDateFormatV.format(calendar.time)
      // if Language is Chinese, we want to make sure user see properly formatted Chinese characters and date
      if (Language == "ZH" || Language == "SZH")
          zodiac_readable_date_tod = properChineseDateFormat(zodiac_readable_date_tod, Language)

      // this day +1
      calendar.add(Calendar.DAY_OF_MONTH, 1)
      // get zodiac url for tmr1
      var zodiac_tmr1db = createZodiacDbUrl(zodiac, simpleDateFormat.format(calendar.time))
      var zodiac_readable_date_tmr1 = simpleDateFormatV.format(calendar.time)
      // if Language is Chinese, we want to make sure user see properly formatted Chinese characters and date
      if (Language == "ZH" || Language == "SZH")
          zodiac_readable_date_tmr1 = properChineseDateFormat(zodiac_readable_date_tmr1, Language)

      // this day +2
      calendar.add(Calendar.DAY_OF_MONTH, 1)
      // get zodiac url for tmr2
      var zodiac_tmr2db = createZodiacDbUrl(zodiac, simpleDateFormat.format(calendar.time))
      var zodiac_readable_date_tmr2 = simpleDateFormatV.format(calendar.time)
      // if Language is Chinese, we want to make sure user see properly formatted Chinese characters and date
      if (Language == "ZH" || Language == "SZH")
          zodiac_readable_date_tmr2 = properChineseDateFormat(zodiac_readable_date_tmr2, Language)

      // this day +3
      calendar.add(Calendar.DAY_OF_MONTH, 1)
      // get zodiac url for tmr3
      var zodiac_tmr3db = createZodiacDbUrl(zodiac, simpleDateFormat.format(calendar.time))
      var zodiac_readable_date_tmr3 = simpleDateFormatV.format(calendar.time)
      // if Language is Chinese, we want to make sure user see properly formatted Chinese characters and date
      if (Language == "ZH" || Language == "SZH")
          zodiac_readable_date_tmr3 = properChineseDateFormat(zodiac_readable_date_tmr3, Language)

      // this day +4
      calendar.add(Calendar.DAY_OF_MONTH, 1)
      // get zodiac url for tmr4
      var zodiac_tmr4db = createZodiacDbUrl(zodiac, simpleDateFormat.format(calendar.time))
      var zodiac_readable_date_tmr4 = simpleDateFormatV.format(calendar.time)
      // if Language is Chinese, we want to make sure user see properly formatted Chinese characters and date
      if (Language == "ZH" || Language == "SZH")
          zodiac_readable_date_tmr4 = properChineseDateFormat(zodiac_readable_date_tmr4, Language)

      // this day +5
      calendar.add(Calendar.DAY_OF_MONTH, 1)
      // get zodiac url for tmr5
      var zodiac_tmr5db = createZodiacDbUrl(zodiac, simpleDateFormat.format(calendar.time))
      var zodiac_readable_date_tmr5 = simpleDateFormatV.format(calendar.time)
      // if Language is Chinese, we want to make sure user see properly formatted Chinese characters and date
      if (Language == "ZH" || Language == "SZH")
          zodiac_readable_date_tmr5 = properChineseDateFormat(zodiac_readable_date_tmr5, Language)


      // One queue carries all seven requests. Responses can arrive in any order, and each one
      // writes only to the card views passed with it. Requests still out for an earlier zodiac are
      // cancelled first, so their answers never reach the cards.
      Vqueue.cancelAll(RequestQueue.RequestFilter { true })

      displayContents(zodiac, zodiac_db, zodiac_readable_date, findViewById<TextView>(R.id.tb_date_pre_1), findViewById<RatingBar>(R.id.rating_bar_pre_1), findViewById<TextView>(R.id.tb_content_pre_1), Vqueue)
      displayContents(zodiac, zodiac_todb, zodiac_readable_date_tod, findViewById<TextView>(R.id.tb_date_tod), findViewById<RatingBar>(R.id.rating_bar_tod), findViewById<TextView>(R.id.tb_content_tod), Vqueue)
      displayContents(zodiac, zodiac_tmr1db, zodiac_readable_date_tmr1, findViewById<TextView>(R.id.tb_date_tmr_1), findViewById<RatingBar>(R.id.rating_bar_tmr_1), findViewById<TextView>(R.id.tb_content_tmr_1), Vqueue)
      displayContents(zodiac, zodiac_tmr2db, zodiac_readable_date_tmr2, findViewById<TextView>(R.id.tb_date_tmr_2), findViewById<RatingBar>(R.id.rating_bar_tmr_2), findViewById<TextView>(R.id.tb_content_tmr_2), Vqueue)
      displayContents(zodiac, zodiac_tmr3db, zodiac_readable_date_tmr3, findViewById<TextView>(R.id.tb_date_tmr_3), findViewById<RatingBar>(R.id.rating_bar_tmr_3), findViewById<TextView>(R.id.tb_content_tmr_3), Vqueue)
      displayContents(zodiac, zodiac_tmr4db, zodiac_readable_date_tmr4, findViewById<TextView>(R.id.tb_date_tmr_4), findViewById<RatingBar>(R.id.rating_bar_tmr_4), findViewById<TextView>(R.id.tb_content_tmr_4), Vqueue)
      displayContents(zodiac, zodiac_tmr5db, zodiac_readable_date_tmr5, findViewById<TextView>(R.id.tb_date_tmr_5), findViewById<RatingBar>(R.id.rating_bar_tmr_5), findViewById<TextView>(R.id.tb_content_tmr_5), Vqueue)


      val press_button_scroll_view = findViewById<HorizontalScrollView>(R.id.zodiacHorizontalMenu)
      // Width of a zodiac button * key
      val key = zodiacs.indexOf(zodiac)
      val targetBtn = findViewById<ImageButton>(R.id.btn_rat)
      press_button_scroll_view.scrollTo(targetBtn.width * key, 0)

      // Set an initial focus on today's game card
      findViewById<LinearLayout>(R.id.content_linear_layout).requestChildFocus(findViewById<ConstraintLayout>(R.id.content_layout_tod), findViewById<ConstraintLayout>(R.id.content_layout_tod))

      // Re-enable all zodiac buttons so that users can click upon the button again:
      zodiacButtonEnable(true)

      //end of delay
    }, 100)

  }

  // this function is to make Chinese date format to be more readable by first changing "Mon", "Tue", etc to
  // Chinese characters.
  private fun properChineseDateFormat(dateToBeFormatted: String, Language: String): String {
    // Input looks like "<weekday> <year> <month> <day>" and becomes "<translated weekday> <year>年
    // <month> <day>日". The weekday token is used as a JSON key. The translation file therefore
    // needs an entry for every weekday name the device locale produces, or getJSONObject throws
    // JSONException.
    val parts: List<String> = dateToBeFormatted.split(" ")

    val day = parts[0]

    val myJson = resources.openRawResource(R.raw.horoscope_translations).bufferedReader().use { it.readText() }
    val jsonObject: JSONObject = JSONObject(myJson)

    val dayInCurrentLanguage = jsonObject.getJSONObject(day).getString(Language)

    // Ok, got a new date format, return it
    return dayInCurrentLanguage + " " + parts[1] + "年 " + parts[2] + " " + parts[3] + "日"
  }

  /**
   * Writing width back through setLayoutParams makes the view re-measure with the new width.
   */
  private fun changeContentWidth(changeWidth: TextView, screenWidth: Int) {
    val params = changeWidth.getLayoutParams()
    params.width = screenWidth
    changeWidth.setLayoutParams(params)
  }

  /**
   * Fetches one day's horoscope from zodiac_db. On success it fills that day's date label, content
   * text and rating bar.
   */
  private fun displayContents(zodiac: String, zodiac_db: String, zodiac_readable_date: String, tb_date: TextView, rating_bar: RatingBar, tb_content: TextView, queue: RequestQueue) {
    // Request a string response from the provided URL.
    var decode: String = ""

    val zodiacReq: StringRequest = StringRequest(Request.Method.GET, zodiac_db,
                                                 Response.Listener<String> { response: String? ->

                                                   // Re-decode the response as UTF-8
                                                   // Volley's StringRequest decodes with the charset
                                                   // from the Content-Type header and falls back to
                                                   // ISO-8859-1. Re-encoding as ISO-8859-1 recovers the
                                                   // raw bytes, and decoding as UTF-8 reads them
                                                   // correctly. URLEncoder and URLDecoder are used as a
                                                   // byte round trip: "+" and "%xx" map back exactly.
                                                   val encode: String = java.net.URLEncoder.encode(response, "iso8859-1")
                                                   decode = java.net.URLDecoder.decode(encode, "UTF-8")

                                                   // Parse the response into a Horoscope
                                                   val newGame: Horoscope = Gson().fromJson(decode, Horoscope::class.java)

                                                   // Only a rate that does not parse as a number is
                                                   // caught. Date and content are already set by then,
                                                   // so the content is overwritten with the fallback
                                                   // text and the rating is set to 0.
                                                   try {
                                                     // Filling a prefix with date
                                                     tb_date.text = zodiac_readable_date
                                                     // Filling out content for that date
                                                     tb_content.text = newGame.content.toString()
                                                     // Filling up star rate with up to 5
                                                     rating_bar.setRating(newGame.rate.toFloat())

                                                   } catch (e: NumberFormatException) {
                                                     // The rate in the response is not a number
                                                     // set default text
                                                     val btn = "btn_$zodiac"
                                                     val s = "s2_" + zodiac
                                                     changeButtonColor(btn, s)
                                                     val curZodiac = BirthPreference(this).clickedZodiac
                                                     changeButtonColor("btn_${curZodiac}", "s2_${curZodiac}")
                                                     tb_content.text = "Contents are not avaliable. Please visit again."
                                                     rating_bar.setRating(0.0F)
                                                   }
                                                 },
                                                 Response.ErrorListener { error ->
                                                   Log.d(TAG, "volly error : $error")
                                                   tb_content.text = "Contents are not avaliable. Please visit again."
                                                   rating_bar.setRating(0.0F)
                                                 }
      )

    // Add the request to the RequestQueue.
    queue.add(zodiacReq)
  }

  /**
   * Example: base URL + "<yyyy_MM_dd>_SZH_tiger". The language is re-read on every call.
   */
  private fun createZodiacDbUrl(z: String, date: String): String {
    val Language = findUserLanguage()
    return this.ZODIAC_DB_URL + date + "_" + Language + "_" + z
  }

  private fun setupZodiacButtons() {
    // One listener serves all twelve zodiac buttons. It maps the clicked view's id to its "btn_x"
    // name and reloads content for x.
    var clickListener = View.OnClickListener { view ->

      // Disable all zodiac buttons until the contents are reloaded
      zodiacButtonEnable(false)

      val buttonMap: Map<Int, String> = mapOf(findViewById<ImageButton>(R.id.btn_rat).id to "btn_rat", findViewById<ImageButton>(R.id.btn_ox).id to "btn_ox",
                                              findViewById<ImageButton>(R.id.btn_tiger).id to "btn_tiger", findViewById<ImageButton>(R.id.btn_rabbit).id to "btn_rabbit",
                                              findViewById<ImageButton>(R.id.btn_dragon).id to "btn_dragon", findViewById<ImageButton>(R.id.btn_snake).id to "btn_snake",
                                              findViewById<ImageButton>(R.id.btn_horse).id to "btn_horse", findViewById<ImageButton>(R.id.btn_sheep).id to "btn_sheep",
                                              findViewById<ImageButton>(R.id.btn_monkey).id to "btn_monkey", findViewById<ImageButton>(R.id.btn_rooster).id to "btn_rooster"
          , findViewById<ImageButton>(R.id.btn_dog).id to "btn_dog", findViewById<ImageButton>(R.id.btn_pig).id to "btn_pig")

      // Making personality analyis text view to be invisible, and display daily reading horoscope view
      val tvPA: TextView = findViewById(R.id.tv_personality_analysis)
      tvPA.setVisibility(View.INVISIBLE)
      val scrollView = findViewById<HorizontalScrollView>(R.id.content_scroll_view)
      scrollView.setVisibility(View.VISIBLE)

      // Mapping the user click image button to the string name, which internally string name is used to communicate with API
      val clickedZodiac = buttonMap.getValue(view.id).split('_')[1]

      // Get previous zodiac from shared preference, set it back to unchecked status (because we have used preference to store the user's cureent zodiac)
      val bp = BirthPreference(this)
      // The previous zodiac must be read and un-highlighted before setClickedZodiac overwrites it.
      var cZodiac = bp.clickedZodiac

      // change the image button display to be previous zodiac button unchecked display
      changeButtonColor("btn_${cZodiac}", "s2_${cZodiac}")

      // update user's most recent click zodiac to be clicked zodiac
      bp.clickedZodiac = clickedZodiac

      // GO TO GAME
      goToGame(clickedZodiac)
    }

    findViewById<ImageButton>(R.id.btn_rat).setOnClickListener(clickListener)
    findViewById<ImageButton>(R.id.btn_ox).setOnClickListener(clickListener)
    findViewById<ImageButton>(R.id.btn_tiger).setOnClickListener(clickListener)
    findViewById<ImageButton>(R.id.btn_rabbit).setOnClickListener(clickListener)
    findViewById<ImageButton>(R.id.btn_dragon).setOnClickListener(clickListener)
    findViewById<ImageButton>(R.id.btn_snake).setOnClickListener(clickListener)
    findViewById<ImageButton>(R.id.btn_horse).setOnClickListener(clickListener)
    findViewById<ImageButton>(R.id.btn_sheep).setOnClickListener(clickListener)
    findViewById<ImageButton>(R.id.btn_monkey).setOnClickListener(clickListener)
    findViewById<ImageButton>(R.id.btn_rooster).setOnClickListener(clickListener)
    findViewById<ImageButton>(R.id.btn_dog).setOnClickListener(clickListener)
    findViewById<ImageButton>(R.id.btn_pig).setOnClickListener(clickListener)
  }

  /**
   * Sets the image of the button named by button, for example "btn_dog", to the drawable named by
   * s, for example "s2_dog". Both names must be keys below, or getValue throws
   * NoSuchElementException. A stored clicked zodiac that is empty gives "btn_", which is not a
   * key.
   */
  private fun changeButtonColor(button: String, s: String) {
    val navigator: Map<String, Int> = mapOf(
        "btn_rat" to findViewById<ImageButton>(R.id.btn_rat).id,
        "btn_ox" to findViewById<ImageButton>(R.id.btn_ox).id,
        "btn_tiger" to findViewById<ImageButton>(R.id.btn_tiger).id,
        "btn_rabbit" to findViewById<ImageButton>(R.id.btn_rabbit).id,
        "btn_dragon" to findViewById<ImageButton>(R.id.btn_dragon).id,
        "btn_snake" to findViewById<ImageButton>(R.id.btn_snake).id,
        "btn_horse" to findViewById<ImageButton>(R.id.btn_horse).id,
        "btn_sheep" to findViewById<ImageButton>(R.id.btn_sheep).id,
        "btn_monkey" to findViewById<ImageButton>(R.id.btn_monkey).id,
        "btn_rooster" to findViewById<ImageButton>(R.id.btn_rooster).id,
        "btn_dog" to findViewById<ImageButton>(R.id.btn_dog).id,
        "btn_pig" to findViewById<ImageButton>(R.id.btn_pig).id)
    val drawableMap: Map<String, Int> = mapOf(
        "s_rat" to R.drawable.s_rat,
        "s_ox" to R.drawable.s_ox,
        "s_tiger" to R.drawable.s_tiger,
        "s_rabbit" to R.drawable.s_rabbit,
        "s_dragon" to R.drawable.s_dragon,
        "s_snake" to R.drawable.s_snake,
        "s_horse" to R.drawable.s_horse,
        "s_sheep" to R.drawable.s_sheep,
        "s_monkey" to R.drawable.s_monkey,
        "s_rooster" to R.drawable.s_rooster,
        "s_dog" to R.drawable.s_dog,
        "s_pig" to R.drawable.s_pig,
        "s2_rat" to R.drawable.s2_rat,
        "s2_ox" to R.drawable.s2_ox,
        "s2_tiger" to R.drawable.s2_tiger,
        "s2_rabbit" to R.drawable.s2_rabbit,
        "s2_dragon" to R.drawable.s2_dragon,
        "s2_snake" to R.drawable.s2_snake,
        "s2_horse" to R.drawable.s2_horse,
        "s2_sheep" to R.drawable.s2_sheep,
        "s2_monkey" to R.drawable.s2_monkey,
        "s2_rooster" to R.drawable.s2_rooster,
        "s2_dog" to R.drawable.s2_dog,
        "s2_pig" to R.drawable.s2_pig)

    val button_ID: Int = navigator.getValue(button)
    val drawableID: Int = drawableMap.getValue(s)

    val b: ImageButton = findViewById<ImageButton>(button_ID)
    b.setImageResource(drawableID)
  }

  /**
   * Lists every year of this zodiac from year up to, but not including, the current year, in steps
   * of 12. Example: 1925 gives "<label> : 1925, 1937, 1949, ...". The substring removes the
   * trailing ", " left by the loop.
   */
  private fun addYearToPersonalityText(year: Int, content: String): String {
    var startYear: Int = year
    var timePeriod: Int = 12
    val endYear: Int = Calendar.getInstance().get(Calendar.YEAR)
    var personalityText = ""
    var Language = findUserLanguage()

    val myJson = resources.openRawResource(R.raw.horoscope_translations).bufferedReader().use { it.readText() }
    val jsonObject: JSONObject = JSONObject(myJson)

    personalityText += jsonObject.getJSONObject("year_of_birth").getString(Language) + " : "

    while (startYear < endYear) {
      personalityText += startYear.toString() + ", "
      startYear += timePeriod
    }
    // deleting last two character
    personalityText = personalityText.substring(0, personalityText.length - 2) + "\n\n"
    return personalityText
  }

  // Support side menu
  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    // Menu titles come from the same translation file, so each menu key needs all three language
    // codes.
    menuInflater.inflate(R.menu.sidemenu, menu)

    var Language = findUserLanguage()

    val myJson = resources.openRawResource(R.raw.horoscope_translations).bufferedReader().use { it.readText() }
    val jsonObject: JSONObject = JSONObject(myJson)

    menu!!.findItem(R.id.sm_my_sign).title = jsonObject.getJSONObject("my_sign").getString(Language)
    menu.findItem(R.id.sm_today).title = jsonObject.getJSONObject("today").getString(Language)
    menu.findItem(R.id.sm_share).title = jsonObject.getJSONObject("share").getString(Language)
    menu.findItem(R.id.sm_change_birth).title = jsonObject.getJSONObject("change_birth_year").getString(Language)
    menu.findItem(R.id.sm_about).title = jsonObject.getJSONObject("about").getString(Language)
    menu.findItem(R.id.sm_privacy_policy).title = jsonObject.getJSONObject("policy").getString(Language)

    return true;
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    val ctx = this
    val navigator: HashMap<String, Int> = hashMapOf(
        "rat" to findViewById<ImageButton>(R.id.btn_rat).id,
        "ox" to findViewById<ImageButton>(R.id.btn_ox).id,
        "tiger" to findViewById<ImageButton>(R.id.btn_tiger).id,
        "rabbit" to findViewById<ImageButton>(R.id.btn_rabbit).id,
        "dragon" to findViewById<ImageButton>(R.id.btn_dragon).id,
        "snake" to findViewById<ImageButton>(R.id.btn_snake).id,
        "horse" to findViewById<ImageButton>(R.id.btn_horse).id,
        "sheep" to findViewById<ImageButton>(R.id.btn_sheep).id,
        "monkey" to findViewById<ImageButton>(R.id.btn_monkey).id,
        "rooster" to findViewById<ImageButton>(R.id.btn_rooster).id,
        "dog" to findViewById<ImageButton>(R.id.btn_dog).id,
        "pig" to findViewById<ImageButton>(R.id.btn_pig).id)

    val drawableMap: HashMap<String, Int> = hashMapOf(
        "rat" to R.drawable.s2_rat,
        "ox" to R.drawable.s2_ox,
        "tiger" to R.drawable.s2_tiger,
        "rabbit" to R.drawable.s2_rabbit,
        "dragon" to R.drawable.s2_dragon,
        "snake" to R.drawable.s2_snake,
        "horse" to R.drawable.s2_horse,
        "sheep" to R.drawable.s2_sheep,
        "monkey" to R.drawable.s2_monkey,
        "rooster" to R.drawable.s2_rooster,
        "dog" to R.drawable.s2_dog,
        "pig" to R.drawable.s2_pig)

    val bp = BirthPreference(ctx)
    when (item?.itemId) {
      R.id.sm_my_sign -> {

        // "My sign" un-highlights the clicked zodiac and switches back to the stored birth zodiac.
        val btn = "btn_" + bp.clickedZodiac
        val s = "s2_" + bp.clickedZodiac
        changeButtonColor(btn, s)

        val userBD = bp.birthZodiac
        bp.clickedZodiac = userBD
        goToGame(userBD)
      }
      // Only switches views and focuses today's card. No new requests are sent.
      R.id.sm_today -> {
        val scrollView = findViewById<HorizontalScrollView>(R.id.content_scroll_view)
        scrollView.setVisibility(View.VISIBLE)
        val tvPA: TextView = findViewById(R.id.tv_personality_analysis)
        tvPA.setVisibility(View.INVISIBLE)
        // focus on today
        findViewById<LinearLayout>(R.id.content_linear_layout).requestChildFocus(findViewById<ConstraintLayout>(R.id.content_layout_tod), findViewById<ConstraintLayout>(R.id.content_layout_tod))
      }
      R.id.sm_share -> {
        // Builds one ACTION_SEND intent per app that handles text/plain, except the
        // com.facebook.katana package. The first intent becomes the chooser's main target and the
        // rest are passed as initial intents.
        val targetShareIntents: MutableList<Intent> = ArrayList()
        val shareIntent = Intent(android.content.Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        val resInfos = getPackageManager().queryIntentActivities(shareIntent, 0)
        for (resInfo: ResolveInfo in resInfos) {
          val packageName: String = resInfo.activityInfo.packageName

          if (packageName != "com.facebook.katana") {
            // Facebook is left out of the list
            val intent = Intent(android.content.Intent.ACTION_SEND)
            intent.type = "text/plain"
            // Shared text reads today's card as displayed: clicked zodiac, rating out of 5, date
            // label and content.
            var mySignCard = BirthPreference(ctx).clickedZodiac + " " + findViewById<RatingBar>(R.id.rating_bar_tod).rating + "/5 " + findViewById<TextView>(R.id.tb_date_tod).text + " " + findViewById<TextView>(R.id.tb_content_tod).text
            intent.putExtra(Intent.EXTRA_TEXT, mySignCard)
            intent.putExtra(Intent.EXTRA_SUBJECT, "Today's Horoscope")
            intent.setPackage(packageName);
            targetShareIntents.add(intent);
          }
        }
        val chooserIntent = Intent.createChooser(targetShareIntents.removeAt(0), "Share Via")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toTypedArray<Parcelable>())
        startActivity(chooserIntent)
      }
      R.id.sm_change_birth -> {
        val btn = "btn_" + bp.clickedZodiac
        val s = "s2_" + bp.clickedZodiac
        changeButtonColor(btn, s)
        // The stored birth year is not cleared first. Cancelling the dialog therefore keeps the
        // previous year, and the dismiss listener reloads that zodiac.
        inputBirthYear()
        val scrollView = findViewById<HorizontalScrollView>(R.id.content_scroll_view)
        scrollView.setVisibility(View.VISIBLE)
        val tvPA: TextView = findViewById(R.id.tv_personality_analysis)
        tvPA.setVisibility(View.INVISIBLE)
      }
      R.id.sm_about -> {
        val aboutActivity = Intent(ctx, AboutActivity::class.java)
        // CLEAR_TOP reuses an AboutActivity already on the back stack instead of stacking a new
        // one.
        aboutActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(aboutActivity)
      }

      R.id.sm_privacy_policy -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy-policy/")))
    }
    return true;
  }
}
