package com.torroren.honyaku.ui.video

/**
 * Exception for invalid SRT timestamp format.
 */
class IllegalTimestampFormatException(override val message: String) : RuntimeException()
