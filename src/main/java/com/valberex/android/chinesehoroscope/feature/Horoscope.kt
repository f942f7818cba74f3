/*
 * Holds one horoscope entry's id, text, lucky number and rate, set once.
 */
package com.valberex.android.chinesehoroscope.feature

class Horoscope(val Id: String, val content: String, val luckyNum: String, val rate: String){}
