package com.torroren.honyaku.ui.video

/**
 * Pads with leading zeros up to `digits` characters, e.g. leftpad(7) gives "07"; longer numbers
 * come back unchanged.
 */
fun leftpad(num: Int, digits: Int = 2): String {
        return if(digits > "$num".length) {
            num.toString().padStart(digits, '0')
        }else {
            "$num"
        }
    }

/**
 * A point in time of a subtitle, kept in milliseconds.
 */
class Timestamp(val milliseconds: Long) : Comparable<Timestamp> {

    /**
     * Only the sign is returned, -1, 0 or 1, since callers test for those values.
     */
    override fun compareTo(other: Timestamp): Int {
        return milliseconds.compareTo(other.milliseconds).coerceIn(-1, 1)
    }

    /**
     * Serialize into the SRT form HH:MM:SS,mmm, e.g. 3723004 ms gives "01:02:03,004".
     */
    fun serialize(): String {
        val hours = (milliseconds / 3600000).toInt()
        val minutes = (milliseconds / 60000 % 60).toInt()
        val seconds = (milliseconds / 1000 % 60).toInt()
        val millis = (milliseconds % 1000).toInt()
        return "${leftpad(hours)}:${leftpad(minutes)}:${leftpad(seconds)},${leftpad(millis, 3)}"
    }

    companion object {
        private val pattern = Regex("""(\d+):(\d{2}):(\d{2}),(\d{3})""")

        fun fromMilliseconds(milliseconds: Int): Timestamp {
            return Timestamp(milliseconds.toLong())
        }

        /**
         * Reads an SRT time such as "00:01:02,500".
         */
        fun parse(text: String): Timestamp {
            val match = pattern.matchEntire(text.trim())
                ?: throw IllegalTimestampFormatException("Invalid timestamp: $text")
            val (hours, minutes, seconds, millis) = match.destructured
            if (minutes.toInt() > 59 || seconds.toInt() > 59) {
                throw IllegalTimestampFormatException("Invalid timestamp: $text")
            }
            return Timestamp(((hours.toLong() * 60 + minutes.toLong()) * 60 + seconds.toLong()) * 1000 + millis.toLong())
        }
    }
}
