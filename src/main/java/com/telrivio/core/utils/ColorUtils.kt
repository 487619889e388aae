package com.telrivio.core.utils

import android.graphics.Color

object ColorUtils {
  /**
   * Get a light gray color variation from a color.
   * Example: Black (#000000) -> Light Gray (#D5D5D5)
   */
  fun getLightGrayColor(color: Int): Int {
    // The result is always in 213..255. White averages 255 and stays 255, while black gives 255 -
    // 255/6 = 213 (0xD5).
    val lightColor =
      (Color.red(color) + Color.green(color) + Color.blue(color)) / 3 // Grayscale
    val lightColorBW = 255 - lightColor // Black to White
    val lightColorBWWithLimits = 255 - lightColorBW / 6 // Black to Light Black
    return Color.argb(
      255,
      lightColorBWWithLimits,
      lightColorBWWithLimits,
      lightColorBWWithLimits
    )
  }
}
