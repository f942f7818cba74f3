/*
 * Keeps the birth year, zodiac animal and last clicked zodiac as strings in a private
 * SharedPreferences file. Getters return an empty string when nothing is stored, and setters write
 * asynchronously through apply().
 */
package com.valberex.android.chinesehoroscope.feature

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

class BirthPreference(context: Context) {
    private val TAG = "BirthPreference"

    val REFERENCE_NAME = "BirthPreference"
    val BIRTHYEAR = "Birthyear"
    val BIRTHZODIAC = "Zodiac"
    val CLICKEDZODIAC = ""

    val preference = context.getSharedPreferences(REFERENCE_NAME, Context.MODE_PRIVATE)
    /**
     * The order is the cycle starting at the rat, so each index is a position in the 12-year
     * cycle.
     */
    val zodiacs = arrayOf(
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
        "pig"
    )

    var birthyear: String
        get() {
            return preference.getString(BIRTHYEAR, "")
        }
        set(birthyear) {
            preference.edit().apply {
                putString(BIRTHYEAR, birthyear)
                apply()
            }
        }

    /**
     * Setting this takes a year string but stores the animal name.
     */
    var birthZodiac: String
        get() = preference.getString(BIRTHZODIAC, "")
        set(year) {
            try {
                // The 12-year cycle is offset by 4 so that year 4 maps to the rat
                val zodiacs_pos = (year.toLong() - 4) % 12
                val birthZodiac = zodiacs.get(zodiacs_pos.toInt())
                preference.edit().apply {
                    putString(BIRTHZODIAC, birthZodiac)
                    apply()
                }
            } catch (e: Exception) {
                Log.e(TAG, "error in year to zodiac conversion")
            }

        }

    var clickedZodiac: String
        get() {
            return preference.getString(CLICKEDZODIAC, "")
        }
        set(zodiac) {
            preference.edit().apply {
                putString(CLICKEDZODIAC, zodiac)
                apply()
            }
        }

}
