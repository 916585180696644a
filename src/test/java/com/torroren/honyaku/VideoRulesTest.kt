/*
 * Checks the SRT subtitle parser, Timestamp parsing and ordering, TextLabel's rectangle
 * arithmetic, and three screen rules: which labels and which subtitle show at a playback time, and
 * which labels a drag selection turns green. The parser cases are written to temp files. The
 * screen cases build the activities with Robolectric and fill viewList, nowDisplayList or
 * subtitles directly.
 */
package com.torroren.honyaku

import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.torroren.honyaku.entity.ItemEntity
import com.torroren.honyaku.entity.PostEntity
import com.torroren.honyaku.ui.video.IllegalSrtFormatException
import com.torroren.honyaku.ui.video.IllegalTimestampFormatException
import com.torroren.honyaku.ui.video.SrtParser
import com.torroren.honyaku.ui.video.Subtitle
import com.torroren.honyaku.ui.video.Timestamp
import com.torroren.honyaku.util.TextLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The rules the video and image result screens rest on. */
@RunWith(RobolectricTestRunner::class)
class VideoRulesTest {
    private fun srt(text: String) = File.createTempFile("subtitles", ".srt").apply { writeText(text) }

    @Test
    fun srtParserReadsBlocksAndRejectsMalformedOnes() {
        // The first block ends its lines with CRLF and the second with LF; the second has no
        // trailing blank line.
        val subtitles = SrtParser().parse(srt("1\r\n00:00:01,500 --> 00:00:02,000\r\nTwo\r\nlines\r\n\r\n2\n01:02:03,004 --> 01:02:04,000\nLast")).subtitles
        assertEquals(2, subtitles.size)
        // CRLF comes back as LF, and the two text lines stay one text joined by a newline.
        assertEquals("1\n00:00:01,500 --> 00:00:02,000\nTwo\nlines", subtitles[0].serialize())
        // 1 h 2 min 3 s 4 ms = 3,600,000 + 120,000 + 3,000 + 4 = 3,723,004.
        assertEquals(3723004L, subtitles[1].begin.milliseconds)
        assertEquals("Last", subtitles[1].text)

        // The three cases are a non-numeric index, a time line without the arrow, and a block with
        // no text line.
        for (bad in listOf("x\n00:00:01,000 --> 00:00:02,000\nText", "1\n00:00:01,000 00:00:02,000\nText", "1\n00:00:01,000 --> 00:00:02,000")) {
            try {
                SrtParser().parse(srt(bad))
                // AssertionError is not the type caught below, so it escapes the try and fails the
                // test.
                throw AssertionError("accepted: $bad")
            } catch (expected: IllegalSrtFormatException) {
            }
        }
    }

    @Test
    fun timestampsConvertCompareAndRejectBadTimes() {
        assertEquals("00:01:05,007", Timestamp.fromMilliseconds(65007).serialize())
        assertEquals("10:00:00,000", Timestamp.parse("10:00:00,000").serialize())
        assertEquals(1, Timestamp.fromMilliseconds(5000).compareTo(Timestamp.fromMilliseconds(1000)))
        assertEquals(-1, Timestamp.fromMilliseconds(1000).compareTo(Timestamp.fromMilliseconds(5000)))
        assertEquals(0, Timestamp.fromMilliseconds(1000).compareTo(Timestamp.parse("00:00:01,000")))
        for (bad in listOf("00:00:01.000", "00:61:00,000", "1 second")) {
            try {
                Timestamp.parse(bad)
                throw AssertionError("accepted: $bad")
            } catch (expected: IllegalTimestampFormatException) {
            }
        }
    }

    @Test
    fun labelRectanglesScaleTheVertices() {
        val item = ItemEntity(vertexAX = 0.1f, vertexAY = 0.2f, vertexBX = 0.5f, vertexBY = 0.2f, vertexCX = 0.1f, vertexCY = 0.6f)
        // In a 1000×500 area, left is 0.1×1000 = 100 and top is 0.2×500 = 100; the asserted 400
        // and 200 equal the A-to-B span 0.4×1000 and the A-to-C span 0.4×500.
        assertEquals(Rect(100, 100, 400, 200), TextLabel.makeRect(item, 1000f, 500f, 0f))
        val pixels = ItemEntity(vertexAX = 10f, vertexAY = 20f, vertexBX = 60f, vertexDY = 80f)
        // The asserted values fit 10×2 + 30 = 50, 20×1.5 = 30, and the spans (60−10)×2 = 100 and
        // (80−20)×1.5 = 90.
        assertEquals(Rect(50, 30, 100, 90), TextLabel.makeRectByImage(pixels, 2.0f, 1.5f, 30))
    }

    private fun label(activity: VideoActivity, tag: Int, start: Float, end: Float) = TextLabel(activity).apply {
        this.tag = tag
        entity = ItemEntity(text = "t$tag", segmentStart = start, segmentEnd = end)
    }

    @Test
    fun labelsShowWithBothSegmentEndsAndSubtitlesStrictlyInside() {
        MyApp.post = null
        val video = Robolectric.buildActivity(VideoActivity::class.java).setup().get()
        video.viewList.addAll(listOf(label(video, 1, 1f, 2f), label(video, 2, 2.5f, 3f)))
        // Both segment ends count: label 1 (1 to 2) shows at 1 and at 2, nothing shows at 2.2, and
        // label 2 (2.5 to 3) shows at its end, 3.
        for ((time, shown) in listOf(1f to listOf(1), 2f to listOf(1), 2.2f to listOf(), 3f to listOf(2))) {
            video.syncSeekBar(time)
            assertEquals(shown, video.viewList.filter { it.visibility == View.VISIBLE }.map { it.tag })
            assertEquals(shown, video.nowDisplayList.keys.toList())
        }

        val audio = Robolectric.buildActivity(VideoAudioActivity::class.java).setup().get()
        audio.subtitles = listOf(Subtitle(1, Timestamp.fromMilliseconds(1000), Timestamp.fromMilliseconds(2000), "Hi"))
        // A subtitle shows only strictly between its begin and end: not at 1000 or 2000 ms, but at
        // 1001.
        audio.syncSrt(1000)
        assertNull(audio.subtitle)
        audio.syncSrt(1001)
        assertEquals("Hi", audio.findViewById<TextView>(R.id.subtitleListView).text.toString())
        audio.syncSrt(2000)
        assertNull(audio.subtitle)
        assertEquals("", audio.findViewById<TextView>(R.id.subtitleListView).text.toString())
    }

    @Test
    fun aDragTakesOnlyLabelsWhollyInsideAndAtLeast30Pixels() {
        MyApp.post = PostEntity(filename = "missing")
        val activity = Robolectric.buildActivity(VideoActivity::class.java).setup().get()
        // Laid out 10×10 at x and y 100, the first label covers 100 to 110 both ways; the second
        // covers 200 to 210 across.
        val inside = label(activity, 1, 0f, 1f).apply { layout(0, 0, 10, 10); x = 100f; y = 100f }
        val edge = label(activity, 2, 0f, 1f).apply { layout(0, 0, 10, 10); x = 200f; y = 100f }
        activity.nowDisplayList.putAll(mapOf(1 to inside, 2 to edge))
        fun green(label: TextLabel) = (label.background as? ColorDrawable)?.color == ContextCompat.getColor(activity, R.color.green)

        // Taking the arguments as two corners, this range is 29 pixels wide, under 30, so nothing
        // turns green.
        activity.addSelectRange(99, 99, 128, 200)
        assertEquals(listOf(false, false), listOf(green(inside), green(edge)))
        // This range is 111 by 30 and holds the first label wholly; the second label ends at 210,
        // the range's own edge, and is still not taken.
        activity.addSelectRange(99, 99, 210, 129)
        assertEquals(listOf(true, false), listOf(green(inside), green(edge)))
    }
}
