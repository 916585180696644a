/*
 * Formats Dates as relative or clock text and parses date strings. Failures return null.
 */
package com.torroren.honyaku.util

import com.torroren.honyaku.R

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Date.postedTime(): String {
        val now = Date()
        val diff = (now.time - this.time) / 1000
        // diff is in seconds. Under 86400 gives "today", and under 172800 gives "yesterday". A
        // diff of 30 hours is 108000 s, so it shows as yesterday. Negative values use the full
        // date.
        val dateStr = when (diff) {
            in 0 until (60 * 60 * 24) -> { rstr(R.string.todayStr) }
            in (60 * 60 * 24) until (60 * 60 * 24 * 2) -> { rstr(R.string.yesterdayStr)}
            else -> {
                SimpleDateFormat(rstr(R.string.dateStr), Locale.JAPAN).format(this)
            }
        }
        return dateStr
    }

fun Date.timeInDay(): String {
        return SimpleDateFormat("HH:mm", Locale.JAPAN).format(this)
    }

fun String.toDate(pattern: String = "yyyy/MM/dd HH:mm:ss"): Date? {
    // An invalid pattern or unparseable text yields null instead of throwing.
    val df = try {
        SimpleDateFormat(pattern)
    } catch(e: IllegalArgumentException) {
        null
    }
    return try {
        df?.parse(this)
    }catch(e:ParseException) {null}
}
