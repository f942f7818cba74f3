/*
 * Shows the about screen with its title, about text and reminder translated from a raw JSON
 * resource. findUserLanguage turns the default locale into SZH, ZH or EN, and onCreate uses that
 * code as the key inside the "title", "about_content" and "reminder" objects.
 */
package com.valberex.android.chinesehoroscope.feature

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val userLanguage = findUserLanguage()

        val jsonString =
            resources.openRawResource(R.raw.horoscope_translations).bufferedReader().use { it.readText() }
        val jsonObject = JSONObject(jsonString)
        when (userLanguage) {
            "SZH" -> {
                title = jsonObject.getJSONObject("title").getString(userLanguage)
            }
            "ZH" -> {
                title = jsonObject.getJSONObject("title").getString(userLanguage)
            }
            else -> {
                title = jsonObject.getJSONObject("title").getString(userLanguage)
            }
        }

        val current_year = Calendar.getInstance().get(Calendar.YEAR)

        val about_content = findViewById<TextView>(R.id.about_content)
        val content = "Version 2.0.0" + " \n\n" + " Copyright © "+ current_year + " " +jsonObject.getJSONObject("about_content").getString(userLanguage)
        about_content.text = content

        val reminder_content = findViewById<TextView>(R.id.reminder)
        reminder_content.text = jsonObject.getJSONObject("reminder").getString(userLanguage)
    }


}

// Maps the default locale to a translation key: SZH, ZH or EN.
private fun findUserLanguage(): String
{
    val locale_full = Locale.getDefault().toString()
    val locale = locale_full.split("_")[0]
    // The first five characters pick out simplified Chinese: "zh_CN_#Hans" gives "zh_CN" and
    // returns SZH, "zh_TW" falls through to ZH, and "en_US" ends at EN.
    val local_s = locale_full.take(5)

    when(local_s){
        "zh_CN" -> {
            return "SZH"
        }
    }
    when(locale){
        "zh" -> {
            return "ZH"
        }
    }
    return "EN"
}
