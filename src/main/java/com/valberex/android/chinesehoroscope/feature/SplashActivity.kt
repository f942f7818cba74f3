package com.valberex.android.chinesehoroscope.feature

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import java.util.Locale
import org.json.JSONObject

class SplashActivity : AppCompatActivity() {

    /**
     * Delay in milliseconds, which is 3 seconds.
     */
    val SPLASH_TIME_OUT = 3000

    /**
     * Posts the move to MainActivity. Its callback is removed in onDestroy, so a splash that is
     * left or turned opens nothing.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val userLanguage = findUserLanguage()

        val jsonString =
            resources.openRawResource(R.raw.horoscope_translations).bufferedReader()
                .use { it.readText() }
        val jsonObject = JSONObject(jsonString)
        // Each language gets its own title and its own splash background drawable.
        when (userLanguage) {
            "SZH" -> {
                title = jsonObject.getJSONObject("title").getString(userLanguage)
                findViewById<ConstraintLayout>(R.id.mainSplash).setBackgroundResource(R.drawable.open_screen_szh_v2)
            }
            "ZH" -> {
                title = jsonObject.getJSONObject("title").getString(userLanguage)
                findViewById<ConstraintLayout>(R.id.mainSplash).setBackgroundResource(R.drawable.open_screen_zh_v2)
            }
            else -> {
                title = jsonObject.getJSONObject("title").getString(userLanguage)
                findViewById<ConstraintLayout>(R.id.mainSplash).setBackgroundResource(R.drawable.open_screen_en_v2)
            }
        }

        // This Handler posts to the thread creating the activity. It fires 3000 ms after onCreate
        // unless the splash is destroyed first.
        handler.postDelayed({
            // This method will be executed once the timer is over
            val i = Intent(
                this,
                MainActivity::class.java
            )

            startActivity(i)

            // close this activity
            finish()
        }, SPLASH_TIME_OUT.toLong())

    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * This uses the same mapping as AboutActivity's findUserLanguage: "zh_CN" gives SZH, any other
     * "zh" locale gives ZH, and everything else gives EN.
     */
    private fun findUserLanguage(): String {
        val locale_full = Locale.getDefault().toString()
        val locale = locale_full.split("_")[0]
        val local_s = locale_full.take(5)

        when (local_s) {
            "zh_CN" -> {
                return "SZH"
            }
        }
        when (locale) {
            "zh" -> {
                return "ZH"
            }
        }
        return "EN"
    }
}
