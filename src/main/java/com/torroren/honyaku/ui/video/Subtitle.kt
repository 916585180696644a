package com.torroren.honyaku.ui.video

/**
 * Model of an SRT subtitle.
 */

data class Subtitle(val index: Long, val begin: Timestamp, val end: Timestamp, val text: String) {
    /**
     * Serialize a subtitle into a string.
     * @return A String in an SRT format.
     */
    fun serialize(): String {
        // Text is appended as is, without a trailing newline or blank separator line.
        return "$index" + "\n" + "${begin.serialize()}" + " --> " + "${end.serialize()}" + "\n" + text
    }
}
