package com.torroren.honyaku.ui.video

/**
 * Exception for invalid SRT format.
 */

class IllegalSrtFormatException(override val message: String) : RuntimeException()
