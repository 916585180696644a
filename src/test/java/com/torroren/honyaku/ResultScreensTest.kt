/*
 * Opens the image, video, video-audio and video-text-audio result screens under Robolectric, using
 * files placed in Firebase Storage and a post document in Firestore, and checks the labels,
 * subtitles, sheets, popups and playback they show. Each test stores its backend files with store
 * before calling open, which sets MyApp.uid and MyApp.post, writes the post document and builds
 * the activity. The video tests then call prepare to hand the VideoView a player that reports 5 s.
 * After that, seek moves the SeekBar and drains the main looper so the screen's listeners have run
 * before anything is asserted. controller keeps the last opened screen so
 * assertPlaysOnAfterADragAndAReturn can drive its lifecycle.
 */
package com.torroren.honyaku

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.torroren.honyaku.define.AppDefine
import com.torroren.honyaku.entity.PostEntity
import com.torroren.honyaku.ui.video.DrawTransCanvas
import com.torroren.honyaku.util.TextLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.Date

/** The result screens, opened as the app opens them, on what the backend left. */
@RunWith(RobolectricTestRunner::class)
class ResultScreensTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own uid and cannot
     * see the users or posts of another test.
     */
    private val uid = newUid()
    /**
     * The post id, used both in the Storage path templates and in the Firestore post path, so the
     * screen and the test point at the same post.
     */
    private val filename = "post1"
    /**
     * Three detections. The first ("whole") has no segment times, and the image screen makes no
     * label from it. "Hello" spans 1.0 to 2.0 s and "World" spans 2.5 to 3.0 s, so the seeks to
     * 1500 and 2600 ms land inside one segment each. The boxes use picture pixels: "Hello" is
     * (10,20)-(60,40).
     */
    private val detect = """[
        {"text":"whole","vertexAX":0,"vertexAY":0,"vertexBX":200,"vertexDY":100},
        {"text":"Hello","segmentStart":1.0,"segmentEnd":2.0,"vertexAX":10,"vertexAY":20,"vertexBX":60,"vertexCY":40,"vertexDY":40},
        {"text":"World","segmentStart":2.5,"segmentEnd":3.0,"vertexAX":100,"vertexAY":50,"vertexBX":180,"vertexCY":90,"vertexDY":90}
    ]"""
    /**
     * Two cues, 1 to 2 s "Good morning" and 3 to 4 s "See you". A seek to 1500 or 3500 lands
     * inside a cue, and 2500 lands in the gap, where the subtitle is expected to be empty.
     */
    private val srt = "1\n00:00:01,000 --> 00:00:02,000\nGood morning\n\n2\n00:00:03,000 --> 00:00:04,000\nSee you\n"
    /**
     * Set only by open, so assertPlaysOnAfterADragAndAReturn must run after open in the same test.
     */
    private lateinit var controller: ActivityController<out Activity>

    /** Puts a file where the backend leaves it for this user's post. */
    private fun store(pathTemplate: String, content: Any) {
        // Any content goes through a temp file: a Bitmap is compressed to PNG (for this lossless
        // format the quality argument has no effect), and anything else is written with toString.
        val file = File.createTempFile("upload", null)
        if (content is Bitmap) file.outputStream().use { content.compress(Bitmap.CompressFormat.PNG, 100, it) }
        else file.writeText(content.toString())
        // The template is formatted with uid first and filename second, so every template passed
        // in must take its two arguments in that order.
        FirebaseStorage.getInstance(AppDefine.bucketPath).reference
            .child(pathTemplate.format(uid, filename)).putFile(Uri.fromFile(file))
    }

    /**
     * Returns the built activity typed as the screen class, so tests can read screen fields such
     * as viewList and subtitles directly.
     */
    private fun <T : Activity> open(type: String, screen: Class<T>): T {
        MyApp.uid = uid
        // The post carries the screen type string ("image", "video", "video_audio" or
        // "video_text_audio") and the filename that the stored files sit under.
        MyApp.post = PostEntity("name", filename, null, true, Date(), 3, type, "success")
        // The post document exists with name "name" before the screen opens; the rename test later
        // overwrites this field and the delete test removes the document.
        FirebaseFirestore.getInstance().document("users/$uid/posts/$filename").set(mapOf("name" to "name"))
        // setup runs the activity through create, start, resume and visible in one call.
        val screenController = Robolectric.buildActivity(screen).setup()
        // Window focus is reported separately from setup, so it is sent here as the screen would
        // receive it once shown.
        screenController.windowFocusChanged(true)
        controller = screenController
        return screenController.get()
    }

    /** The video is prepared as the player reports it: 5 s long. */
    private fun prepare(activity: Activity) {
        // Each video screen keeps its player in the R.id.videoView view, which this helper and the
        // seek and playback checks all look up.
        val videoView = activity.findViewById<VideoView>(R.id.videoView)
        // Polls until the screen has set a URI on the VideoView, which shows it has fetched the
        // video location. Media info registered before that point would have nothing to play.
        waitUntil("the video") { shadowOf(videoView).videoURIString != null }
        // Registers the data source "clip" with the shadow media player: duration 5000 ms and
        // preparation delay 0, so prepare returns at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), ShadowMediaPlayer.MediaInfo(5000, 0))
        // A real MediaPlayer object on the registered source. Because of the media info above, it
        // reports 5000 ms to whoever receives it.
        val player = MediaPlayer().apply { setDataSource("clip"); prepare() }
        // The VideoView's shadow is given the same 5000 ms, so the player and the view agree on
        // the length.
        shadowOf(videoView).setDuration(5000)
        // Calls the screen's own prepared listener with that player, as though the video had just
        // finished preparing.
        shadowOf(videoView).onPreparedListener.onPrepared(player)
    }

    /**
     * Setting progress from code fires onProgressChanged with fromUser false. idleMain then runs
     * what the screen posted in response, such as showing or hiding labels.
     */
    private fun seek(activity: Activity, millis: Int) {
        activity.findViewById<SeekBar>(R.id.seekBar).progress = millis
        idleMain()
    }

    private fun sheetTexts(): Pair<String, String> {
        // Reads the newest dialog, so it must run right after the tap that opens the sheet; the
        // cast fails if another dialog type came last.
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        return sheet.findViewById<EditText>(R.id.baseText)!!.text.toString() to
            sheet.findViewById<EditText>(R.id.transText)!!.text.toString()
    }

    /**
     * Lists the texts of translateView's children that are VISIBLE, in child order. Every child
     * must be a TextView or the cast throws.
     */
    private fun visibleTexts(activity: Activity) = (activity.findViewById<RelativeLayout>(R.id.translateView))
        .let { layout -> (0 until layout.childCount).map { layout.getChildAt(it) } }
        .filter { it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() }

    /** Drags over the canvas around a label and lets the canvas draw, as the next frame would. */
    private fun dragAround(activity: Activity, label: View) {
        val dlc = activity.findViewById<DrawTransCanvas>(R.id.dlc)
        // Each event uses the current uptime as both down time and event time, and meta state 0.
        fun touch(action: Int, x: Float, y: Float) = dlc.dispatchTouchEvent(
            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))
        // The drag starts 5 px above and to the left of the label's top-left corner and ends 5 px
        // past its bottom-right corner, so the dragged range fully encloses the label.
        touch(MotionEvent.ACTION_DOWN, label.x - 5, label.y - 5)
        touch(MotionEvent.ACTION_MOVE, label.x + label.width + 5, label.y + label.height + 5)
        touch(MotionEvent.ACTION_UP, label.x + label.width + 5, label.y + label.height + 5)
        // Draws onto an off-screen bitmap the size of the canvas view so its draw pass runs now.
        // createBitmap throws if that view has zero width or height.
        dlc.draw(Canvas(Bitmap.createBitmap(dlc.width, dlc.height, Bitmap.Config.ARGB_8888)))
    }

    /** A picked label flashes green, then takes its own colour again. */
    private fun assertFlashes(activity: Activity, label: View) {
        // Right after the pick, the label's background is green. The background must be a
        // ColorDrawable for the cast to work.
        assertEquals(ContextCompat.getColor(activity, R.color.green), (label.background as ColorDrawable).color)
        // Advances the main looper's clock by 400 ms, which is enough for the flash to end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(ContextCompat.getColor(activity, R.color.yellowBackground), (label.background as ColorDrawable).color)
    }

    /** While playing, a drag on the bar and then a return from another app: the video plays on and the bar follows it. */
    private fun assertPlaysOnAfterADragAndAReturn(activity: Activity) {
        // Needs a playing video and an opened controller, since the last part drives the activity
        // lifecycle through controller.
        val video = activity.findViewById<VideoView>(R.id.videoView)
        val bar = activity.findViewById<SeekBar>(R.id.seekBar)
        val listener = shadowOf(bar).onSeekBarChangeListener
        // Imitates a user drag: tracking starts, progress moves to 1500, then tracking stops.
        // After this the video must still be playing and sit at 1500 ms.
        listener.onStartTrackingTouch(bar)
        bar.progress = 1500
        listener.onStopTrackingTouch(bar)
        assertEquals(true to 1500, video.isPlaying to video.currentPosition)

        // Runs the screen through leaving the app and coming back.
        controller.pause().stop().restart().resume()
        // Moves the video rather than the bar. After 20 ms of looper time the bar must read 2900,
        // so the screen's periodic bar update has to run within that window.
        video.seekTo(2900)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        assertEquals(2900, bar.progress)
    }

    /**
     * The label covers the word's box, given in the picture's pixels, where the ImageView shows it
     * (within 3 px: drawView rounds the margin, the place and the size down).
     */
    private fun assertOverItsWord(activity: Activity, pictureWidth: Int, label: View, box: RectF) {
        // The box is in picture pixels, so it is scaled by the drawable's intrinsic width over the
        // picture width. For example, a 200 px picture shown by a 400 px drawable gives scale 2,
        // and the box (10,20,60,40) becomes (20,40,120,80).
        val image = activity.findViewById<ImageView>(R.id.imageView)
        val scale = image.drawable.intrinsicWidth / pictureWidth.toFloat()
        val shown = RectF(box.left * scale, box.top * scale, box.right * scale, box.bottom * scale)
        // imageMatrix then maps drawable pixels to the ImageView's own coordinates, including the
        // fit's scale and offset.
        image.imageMatrix.mapRect(shown)
        // The ImageView's left and top are added so the box is in the parent's coordinates, the
        // same space as the label's x and y.
        shown.offset(image.left.toFloat(), image.top.toFloat())
        val edges = listOf(label.x, label.y, label.x + label.width, label.y + label.height)
        // Compares left, top, right and bottom in turn, each within 3 px.
        listOf(shown.left, shown.top, shown.right, shown.bottom).zip(edges).forEach { (word, edge) -> assertEquals(word, edge, 3f) }
    }

    /** The text stays readable on both backgrounds that the screens give these buttons. */
    private fun assertReadable(activity: Activity, vararg buttons: Int) {
        // Each button's text colour must reach a contrast ratio of at least 4.5:1 against both
        // white and light grey. Black on white, for example, gives 21.
        for (button in buttons) for (background in listOf(Color.WHITE, Color.LTGRAY)) {
            assertTrue(ColorUtils.calculateContrast(activity.findViewById<TextView>(button).currentTextColor, background) >= 4.5)
        }
    }

    /**
     * Opens the settings bottom sheet, clicks the given button in it and drains the looper. The
     * button must be in the latest dialog, or the !! throws.
     */
    private fun settingsSheetButton(activity: Activity, button: Int) {
        activity.findViewById<View>(R.id.button_setting).performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(button)!!.performClick()
        idleMain()
    }

    @Test
    fun imageScreenLaysTheTranslationsOverTheImage() {
        // A 200×100 picture, matching the coordinates of the whole item in detect, so picture
        // pixels line up with the detection boxes.
        store(AppDefine.storePathPng, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888))
        store(AppDefine.storePathDetect, detect)
        store(AppDefine.storePathTrans, """[{"Base":"Hello","Trans":"Bonjour"}]""")
        // The language that ends up as tl=fr in the translate link checked below.
        MyApp.currentLang = "fr"
        val activity = open("image", ImageActivity::class.java)
        // Two labels, one each for "Hello" and "World", because the first detection is skipped.
        waitUntil("the labels") { activity.viewList.size == 2 }

        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.nowLoading).visibility)
        // The first item is skipped; the others lie over their words as the image shows them.
        val hello = activity.viewList[0]
        // "Hello" shows its translation, while "World" has no entry in the translation list and
        // keeps its source text.
        assertEquals(listOf("Bonjour", "World"), visibleTexts(activity))
        assertOverItsWord(activity, 200, hello, RectF(10f, 20f, 60f, 40f))
        // The button colours must stay readable before any toggle has changed them.
        assertReadable(activity, R.id.button_trans, R.id.button_select)

        // Each tap on the translate button flips the label layer between INVISIBLE and VISIBLE.
        activity.findViewById<View>(R.id.button_trans).performClick()
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.translateView).visibility)
        activity.findViewById<View>(R.id.button_trans).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.translateView).visibility)

        // A tap on the last label shows its source and translation.
        activity.viewList[1].performClick()
        // With no translation for "World", the sheet's translation field is empty.
        assertEquals("World" to "", sheetTexts())

        // Select mode shows the drawing canvas, which the drag below needs.
        activity.findViewById<View>(R.id.button_select).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dlc).visibility)
        dragAround(activity, hello)
        idleMain()
        // The popup's first clickable view is the one that opens the translate link.
        shadowOf(activity.application).latestPopupWindow.contentView.first { it.hasOnClickListeners() }.performClick()
        // The link is sent as an ACTION_VIEW intent, which Robolectric records instead of
        // starting.
        val translate = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, translate.action)
        // The picked word comes from the label under the drag, and the target language comes from
        // MyApp.currentLang.
        assertTrue(translate.dataString!!.endsWith("tl=fr&text=+Hello"))
        assertFlashes(activity, hello)
    }

    @Test
    fun aPortraitPhotoKeepsItsLabelsOverTheirWords() {
        // A 300×400 picture, taller than wide, so the ImageView fits it differently than the
        // 200×100 picture in the test above.
        store(AppDefine.storePathPng, Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888))
        // The box sits near the bottom-right corner of the picture, where any scaling or offset
        // error is largest.
        store(AppDefine.storePathDetect, """[{"text":"whole"},{"text":"Exit","vertexAX":200,"vertexAY":340,"vertexBX":280,"vertexDY":380}]""")
        store(AppDefine.storePathTrans, """[{"Base":"Exit","Trans":"Sortie"}]""")
        val activity = open("image", ImageActivity::class.java)
        waitUntil("the label") { activity.viewList.size == 1 }

        assertOverItsWord(activity, 300, activity.viewList[0], RectF(200f, 340f, 280f, 380f))
    }

    @Test
    fun imageScreenSettingsRenameAndDelete() {
        // Nothing is stored in Storage, so these checks rely only on the post document that open
        // writes.
        val activity = open("image", ImageActivity::class.java)
        settingsSheetButton(activity, R.id.renameBtn)
        val rename = ShadowDialog.getLatestDialog() as AlertDialog
        // The rename dialog's text field is found as the first EditText under its decor view,
        // depth first.
        val field = rename.window!!.decorView.first { it is EditText } as EditText
        field.setText("new name")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
        // After the rename, the post document's name field holds the new text.
        assertEquals("new name", FirebaseFirestore.getInstance().document("users/$uid/posts/$filename").get().result.data!!["name"])
        assertEquals(activity.getString(R.string.renamed), ShadowToast.getTextOfLatestToast())

        // Delete removes the post document, shows the deleted toast and finishes the screen.
        settingsSheetButton(activity, R.id.deleteBtn)
        assertNull(FirebaseFirestore.getInstance().document("users/$uid/posts/$filename").get().result.data)
        assertEquals(activity.getString(R.string.deleted), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun imageScreenWithoutAPostSaysSo() {
        // With no post set, the screen is built without open and must report data_empty in a
        // toast.
        MyApp.post = null
        val activity = Robolectric.buildActivity(ImageActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.data_empty), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun videoScreenShowsLabelsInsideTheirSegment() {
        store(AppDefine.storePathMP4, "video")
        store(AppDefine.storePathDetect, detect)
        store(AppDefine.storePathTrans, """[{"Base":"Hello","Trans":"Bonjour"}]""")
        val activity = open("video", VideoActivity::class.java)
        prepare(activity)
        // Unlike the image screen, the video screen makes a view for all three detections,
        // including "whole", so index 1 is "Hello".
        waitUntil("the labels") { activity.viewList.size == 3 }
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.nowLoading).visibility)
        // 5000 ms is shown as minutes and seconds, "0:05".
        assertEquals("0:05", activity.findViewById<TextView>(R.id.totalDurationLabel).text.toString())
        // Before the first play, the bar's end is the video's end.
        assertEquals(5000, activity.findViewById<SeekBar>(R.id.seekBar).max)
        assertReadable(activity, R.id.button_play, R.id.button_trans, R.id.button_select)

        // 1500 ms falls inside "Hello"'s 1.0 to 2.0 s segment, so only its translated label is
        // visible.
        seek(activity, 1500)
        assertEquals(listOf("Bonjour"), visibleTexts(activity))
        activity.viewList[1].performClick()
        assertEquals("Hello" to "Bonjour", sheetTexts())
        activity.findViewById<View>(R.id.button_select).performClick()
        dragAround(activity, activity.viewList[1])
        idleMain()
        // The hint balloon is found by its dragRange text and must use the white text colour.
        val balloon = shadowOf(activity.application).latestPopupWindow.contentView
            .first { it is TextView && it.text.toString() == activity.getString(R.string.dragRange) } as TextView
        assertEquals(ContextCompat.getColor(activity, R.color.white), balloon.currentTextColor)
        assertFlashes(activity, activity.viewList[1])
        // 2600 ms falls inside "World"'s 2.5 to 3.0 s segment, so "Hello" is hidden and "World"
        // shows untranslated.
        seek(activity, 2600)
        assertEquals(listOf("World"), visibleTexts(activity))

        // Play goes on from the bar's position, and the time follows it.
        activity.findViewById<View>(R.id.button_play).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // Playback starts from where the bar was left, 2600 ms.
        assertEquals(2600, activity.findViewById<VideoView>(R.id.videoView).currentPosition)
        seek(activity, 2700)
        // 2700 ms is shown as "0:02": the seconds are cut down, not rounded.
        assertEquals("0:02", activity.findViewById<TextView>(R.id.currentDurationLabel).text.toString())
        assertPlaysOnAfterADragAndAReturn(activity)
    }

    @Test
    fun videoAudioScreenFollowsTheSubtitles() {
        store(AppDefine.storePathMP4, "video")
        store(AppDefine.storePathVoice, srt)
        store(AppDefine.storePathVoiceTrans, """[{"Base":"Good morning","Trans":"Bonjour"}]""")
        val activity = open("video_audio", VideoAudioActivity::class.java)
        prepare(activity)
        // The two cues of srt become two subtitles.
        waitUntil("the subtitles") { activity.subtitles.size == 2 }
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.nowLoading).visibility)

        // 1500 ms falls in "Good morning"'s cue, which has a translation, so the subtitle shows
        // "Bonjour".
        seek(activity, 1500)
        val subtitle = activity.findViewById<TextView>(R.id.subtitleListView)
        assertEquals("Bonjour", subtitle.text.toString())
        subtitle.performClick()
        assertEquals("Good morning" to "Bonjour", sheetTexts())
        // 3500 ms falls in "See you"'s cue, which has no translation entry here, so the source
        // text shows.
        seek(activity, 3500)
        assertEquals("See you", subtitle.text.toString())
        activity.findViewById<View>(R.id.button_play).performClick()
        assertPlaysOnAfterADragAndAReturn(activity)

        // In this screen the translate button hides transView.
        activity.findViewById<View>(R.id.button_trans).performClick()
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.transView).visibility)
    }

    @Test
    fun videoTextAudioScreenShowsLabelsAndSubtitles() {
        store(AppDefine.storePathMP4, "video")
        store(AppDefine.storePathDetect, detect)
        store(AppDefine.storePathTrans, """[{"Base":"Hello","Trans":"Bonjour"}]""")
        store(AppDefine.storePathVoice, srt)
        // Only "See you" is translated here, the opposite of the audio-only test, so "Good
        // morning" shows as its source text.
        store(AppDefine.storePathVoiceTrans, """[{"Base":"See you","Trans":"A plus"}]""")
        val activity = open("video_text_audio", VideoTextAudioActivity::class.java)
        prepare(activity)
        waitUntil("the labels and subtitles") { activity.viewList.size == 3 && activity.subtitles.size == 2 }

        seek(activity, 1500)
        assertEquals(listOf("Bonjour"), visibleTexts(activity))
        // The subtitle and the labels follow the same position: at 1500 ms, "Bonjour" is the
        // visible label and "Good morning" is the subtitle.
        assertEquals("Good morning", activity.findViewById<TextView>(R.id.subtitleListView).text.toString())
        activity.findViewById<View>(R.id.button_select).performClick()
        dragAround(activity, activity.viewList[1])
        assertFlashes(activity, activity.viewList[1])
        seek(activity, 3500)
        assertEquals("A plus", activity.findViewById<TextView>(R.id.subtitleListView).text.toString())
        // 2500 ms lies between the two cues, so the subtitle text is empty.
        seek(activity, 2500)
        assertEquals("", activity.findViewById<TextView>(R.id.subtitleListView).text.toString())
        activity.findViewById<View>(R.id.button_trans).performClick()
        // In this screen the translate button hides transActive.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.transActive).visibility)
        activity.findViewById<View>(R.id.button_play).performClick()
        assertPlaysOnAfterADragAndAReturn(activity)
    }
}

/** The first view, depth first from this one, that matches. */
private fun View.first(match: (View) -> Boolean): View {
    // Search is depth first, and a view is tested before its children.
    if (match(this)) return this
    if (this is android.view.ViewGroup) {
        // runCatching skips a child subtree that has no match, or whose match throws, and goes on
        // to the next child. The return inside it returns from first itself, because runCatching
        // is inline.
        for (i in 0 until childCount) runCatching { return getChildAt(i).first(match) }
    }
    // Thrown when nothing matches, so a caller's missing view fails the test here.
    throw NoSuchElementException()
}
