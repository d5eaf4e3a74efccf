/*
 * Builds random strings of a fixed length, each character drawn independently from a symbol set,
 * by default the 62 letters and digits with SecureRandom.
 */
package com.fenletor.usher.printer

import java.security.SecureRandom
import java.util.Locale
import java.util.Random

class RandomEventId @JvmOverloads constructor(
  val length: Int,
  val random: Random = SecureRandom(),
  symbols: String = alphanum
) {
  val symbols: String
  private val symbolCharArray: CharArray
  private val buf: CharArray

  fun getId(): String {
    // buf is refilled on every call, and String(buf) copies it, so ids already returned do not
    // change.
    for (i in buf.indices) buf[i] = symbols.get(random.nextInt(symbolCharArray.size))
    return String(buf)
  }

  companion object {
    val digits: String = "0123456789"
    val upper: String = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    val lower: String = upper.lowercase(Locale.ROOT)
    val alphanum: String = upper + lower + digits
  }

  init {
    require(length >= 1)
    require(symbols.length >= 2)
    this.symbols = symbols
    this.symbolCharArray = this.symbols.toCharArray()
    buf = CharArray(this.length)
  }
}
