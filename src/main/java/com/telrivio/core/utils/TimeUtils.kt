/*
 * Formats a Calendar as a string and parses a string back, using SimpleDateFormat with the device
 * locale. When parsing fails, the error is logged and a Calendar holding the current time is
 * returned.
 */
package com.telrivio.core.utils

import android.util.Log
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object TimeUtils {
  val FORMAT_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
  val FORMAT_DATE = "yyyy-MM-dd"

  fun convert(calendar: Calendar, format: String): String {
    val formatter = SimpleDateFormat(format, Locale.getDefault())
    return formatter.format(calendar.time)
  }

  fun convert(str: String, format: String): Calendar {
    val formatter = SimpleDateFormat(format, Locale.getDefault())
    val calendar = Calendar.getInstance()
    try {
      val time = formatter.parse(str)
      calendar.time = time
    } catch (e: ParseException) {
      Log.e(TimeUtils::class.java.simpleName, e.message)
    }

    return calendar
  }
}
