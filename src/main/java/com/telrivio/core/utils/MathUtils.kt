package com.telrivio.core.utils

/**
 * Linear indexes run row by row. With width 10, index 23 is x 3, y 2.
 */
object MathUtils {
  /**
   * Get X coordinate from linear one
   */
  fun xFromLinear(width: Int, lin: Int): Int {
    return lin - (lin / width) * width
  }

  /**
   * Get Y coordinate from linear one
   */
  fun yFromLinear(width: Int, lin: Int): Int {
    return lin / width
  }

  /**
   * Get linear coordinate from two dimensions coordinate
   */
  fun linearFromXY(width: Int, x: Int, y: Int): Int {
    return x + width * y
  }
}
