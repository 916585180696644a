/*
 * Exercises MainActivity's Home tab: picking a file through the document picker, the checks made
 * before starting, and the upload that writes a post, charges points and opens UploadTaskActivity.
 * Real media are made by an ffmpeg process in a private directory and served as content Uris. The
 * Files provider gives each Uri its MIME type, and the shadow resolver supplies its bytes. Video
 * duration and first frame come from ShadowMediaMetadataRetriever, not from the file, so a test
 * can claim any length. Results are read back from the cached files, Firestore, Storage, the
 * points label and the next started activity.
 */
package com.torroren.honyaku

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.torroren.honyaku.define.AppDefine
import com.torroren.honyaku.dialog.LangSelectDialogFragment
import com.torroren.honyaku.entity.LangEntity
import com.torroren.honyaku.ui.home.HomeFragment
import com.torroren.honyaku.util.humanReadableByteCountSI
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /** Types the test's content Uris by their extension. */
    class Files : ContentProvider() {
        /**
         * The lookup key is the text after the last dot of the Uri's last segment; any other
         * extension is reported as text/plain, which is what note.txt gets.
         */
        private val types = mapOf("png" to "image/png", "mp4" to "video/mp4", "pdf" to "application/pdf", "mp3" to "audio/mpeg")

        override fun onCreate() = true
        override fun getType(uri: Uri) = types[uri.lastPathSegment!!.substringAfterLast('.')] ?: "text/plain"
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    private lateinit var dir: File

    private val context get() = RuntimeEnvironment.getApplication()
    private val cache get() = context.cacheDir

    @Before
    fun setUp() {
        // Each test starts signed out and with no current post, so a post left by an earlier test
        // cannot satisfy a check on MyApp.post.
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut()
        idleMain()
        MyApp.post = null
        dir = context.getDir("picks", 0)
        // Registers the provider under the test.files authority that content() builds its Uris
        // with.
        Robolectric.setupContentProvider(Files::class.java, "test.files")
    }

    /** Glide outlives a test, and its memory cache would hand the next test a finished load. */
    @After
    fun tearDown() = Glide.tearDown()

    private fun ffmpeg(vararg args: String) {
        // Runs in dir with overwriting on, no stdin and only error logging. stderr is merged so
        // that a non-zero exit fails with ffmpeg's own output as the message. An ffmpeg binary
        // must be on the PATH.
        val process = ProcessBuilder(listOf("ffmpeg", "-y", "-nostdin", "-v", "error") + args).directory(dir).redirectErrorStream(true).start()
        assertEquals(process.inputStream.bufferedReader().readText(), 0, process.waitFor())
    }

    /** Streams come from the resolver's supplier: closing a provider's file fails on JDK 17 here. */
    private fun content(name: String): Uri {
        val uri = Uri.parse("content://test.files/$name")
        // The supplier opens a new stream on each call, so every read of the Uri starts from the
        // first byte.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { File(dir, name).inputStream() }
        return uri
    }

    private fun image(): Uri {
        // A single red 8x8 frame, small enough for its size to be shown in plain bytes.
        ffmpeg("-f", "lavfi", "-i", "color=c=red:s=8x8", "-frames:v", "1", "photo.png")
        return content("photo.png")
    }

    /** The fragment manager Home shows its dialogs in. */
    private fun fragments(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.canStart() = findViewById<View>(R.id.startBtn).isEnabled

    private fun signedIn(uid: String = newUid()): MainActivity {
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return startSignedIn(uid).get()
    }

    /** Taps upload and answers the document picker with the Uri. */
    private fun pick(activity: MainActivity, uri: Uri): Intent {
        activity.findViewById<View>(R.id.uploadBtn).performClick()
        // No real app answers the picker; the test takes the request the click started and returns
        // the Uri as its result.
        val request = shadowOf(activity).peekNextStartedActivityForResult().intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        idleMain()
        return request
    }

    /** Picks a one-second video with sound; the metadata shadow gets its duration and, if asked, its first frame. */
    private fun pickVideo(activity: MainActivity, durationMs: String, frame: Boolean = true) {
        // One second of sine sound over a 64x64 colour clip; -shortest ends the output with the
        // shorter stream.
        ffmpeg("-f", "lavfi", "-i", "sine=d=1", "-f", "lavfi", "-i", "color=d=1:s=64x64", "-shortest", "clip.mp4")
        val uri = content("clip.mp4")
        val source = DataSource.toDataSource(context, uri)
        // The reported duration, not the clip's real one, is what the price is based on: the tests
        // pass 1000 and 2500, and 2500 is priced at 2 points per single type.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs)
        if (frame) ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        pick(activity, uri)
        // Glide shows the thumbnail from its own threads.
        if (frame) waitUntil("the video thumbnail") { activity.findViewById<ImageView>(R.id.videoImageView).drawable != null }
    }

    /** Taps start with the title; returns the latest dialog (the type list when it opens). */
    private fun start(activity: MainActivity, title: String): AlertDialog? {
        activity.findViewById<EditText>(R.id.titleTextField).setText(title)
        activity.findViewById<View>(R.id.startBtn).performClick()
        idleMain()
        // Null means no dialog was shown, as when the title is empty.
        return ShadowDialog.getLatestDialog() as AlertDialog?
    }

    /**
     * The list labels in order, including each type's point cost.
     */
    private fun AlertDialog.items() = (0 until listView.adapter.count).map { "${listView.adapter.getItem(it)}" }

    /**
     * Position and id are both the index; no view is passed because the click goes through the
     * list's item listener.
     */
    private fun AlertDialog.choose(index: Int) = listView.performItemClick(null, index, index.toLong())

    /** The bytes in the Storage replacement, or null. */
    private fun stored(path: String) = Firebase.storage(AppDefine.bucketPath)
        .getReferenceFromUrl("${AppDefine.bucketPath}/$path").getBytes(Long.MAX_VALUE).let { if (it.isSuccessful) it.result else null }

    /**
     * Reads the task result without waiting, so the document must already be there; data is
     * non-null only for an existing document.
     */
    private fun document(path: String) = FirebaseFirestore.getInstance().document(path).get().result.data!!

    private fun started(activity: MainActivity) = shadowOf(activity).nextStartedActivity.component!!.className

    @Test
    fun pickingAnImageShowsItsSizeAndSavesItAsPng() {
        val activity = signedIn()
        assertFalse(activity.canStart())

        val request = pick(activity, image())

        // The picker is asked for any openable document of any type.
        assertEquals(listOf(Intent.ACTION_OPEN_DOCUMENT, "*/*"), listOf(request.action, request.type))
        assertTrue(request.hasCategory(Intent.CATEGORY_OPENABLE))
        // Below 1000 bytes the size is a plain count followed by B.
        assertEquals("${File(dir, "photo.png").length()} B", activity.text(R.id.sizeText))
        assertEquals(8, (activity.findViewById<ImageView>(R.id.videoImageView).drawable as BitmapDrawable).bitmap.width)
        assertTrue(File(cache, AppDefine.tmpImagePath).length() > 0)
        assertTrue(activity.canStart())
    }

    @Test
    fun pickingAVideoExtractsItsSoundAndFirstFrame() {
        val activity = signedIn()

        pickVideo(activity, "1000")

        assertNull(ShadowToast.getTextOfLatestToast())
        // The clip's size lies in the kilobyte range, so it is shown with one decimal and kB,
        // matching the boundary test at the end.
        assertEquals(String.format("%.1f kB", File(dir, "clip.mp4").length() / 1000.0), activity.text(R.id.sizeText))
        // fLaC is the marker that opens every FLAC stream, so the extracted sound was written as
        // FLAC.
        assertEquals("fLaC", String(File(cache, AppDefine.tmpAudioPath).readBytes().copyOf(4)))
        assertTrue(File(cache, AppDefine.tmpImagePath).length() > 0)
        assertTrue(activity.canStart())
    }

    @Test
    fun withoutStoragePermissionAccessIsRequestedInstead() {
        val activity = startSignedIn(newUid()).get()

        activity.findViewById<View>(R.id.uploadBtn).performClick()

        assertEquals(context.getString(R.string.file_permission), ShadowToast.getTextOfLatestToast())
        assertArrayEquals(
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
        // Drains every intent started for a result; the sequence ends at the first null.
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent.action }
        assertFalse(Intent.ACTION_OPEN_DOCUMENT in started.toList())
    }

    @Test
    fun pdfMp3AndOtherTypesAreNotSupported() {
        val activity = signedIn()
        for (name in listOf("doc.pdf", "song.mp3", "note.txt")) {
            pick(activity, image())
            File(dir, name).writeText("not media")
            // Cleared so the assertion sees only the toast from the unsupported pick.
            ShadowToast.reset()
            pick(activity, content(name))
            assertEquals(name, context.getString(R.string.not_supported), ShadowToast.getTextOfLatestToast())
            // The last accepted pick is not left ready to start.
            assertFalse(name, activity.canStart())
        }
    }

    @Test
    fun startingAnImageUploadsItAndOpensTheTask() {
        val uid = newUid()
        val activity = signedIn(uid)
        pick(activity, image())
        val png = File(cache, AppDefine.tmpImagePath).readBytes()

        val types = start(activity, "Menu")!!
        assertEquals(listOf("Text in the image (1 points)"), types.items())
        types.choose(0)
        val fragments = fragments(activity)
        // Runs the pending add so the progress fragment can be seen before idleMain lets the
        // upload finish and remove it.
        fragments.executePendingTransactions()
        assertTrue(fragments.findFragmentByTag("file-upload")!!.isAdded)
        idleMain()

        assertNull(fragments.findFragmentByTag("file-upload"))
        assertEquals(UploadTaskActivity::class.java.name, started(activity))
        val post = MyApp.post!!
        // The filename is eight word characters and serves as both the document id and the Storage
        // file name.
        assertEquals(listOf("Menu", 1, "image", true), listOf(post.name, post.time, post.type, post.filename.matches(Regex("\\w{8}"))))
        val doc = document("users/$uid/posts/${post.filename}")
        // Firestore returns integers as Long, so time compares as 1L; this image post asked for no
        // language and carries en.
        assertEquals(
            mapOf("filename" to post.filename, "name" to "Menu", "time" to 1L, "languageCode" to "en", "type" to "image"),
            doc - "date"
        )
        // The date is stored as local time text; a minute's tolerance covers the time the test
        // takes to run.
        val date = SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(doc["date"] as String)!!.time
        assertTrue(Math.abs(System.currentTimeMillis() - date) < 60_000)
        assertArrayEquals(png, stored("users/$uid/posts/${post.filename}.png"))
        // An image post uploads its PNG only, with no video.
        assertNull(stored("users/$uid/posts/${post.filename}.mp4"))
        assertEquals(59, UserSetting.getIntData(UserSetting.point, 0))
        assertEquals("59", activity.text(R.id.pointLabel))
    }

    @Test
    fun startingVideoSpeechAsksTheLanguageThenUploadsThreeFiles() {
        val uid = newUid()
        val activity = signedIn(uid)
        pickVideo(activity, "2500")

        val types = start(activity, "Talk")!!
        assertEquals(
            listOf("Text in the video (2 points)", "Speech in the video (2 points)", "Text and speech in the video (4 points)"),
            types.items()
        )
        types.choose(1)
        idleMain()
        val lang = fragments(activity).findFragmentByTag("lang-select") as LangSelectDialogFragment
        val grid = lang.dialog!!.findViewById<GridView>(R.id.word_recycler_view)
        // Finds the position whose LangEntity has the full code ja-JP, rather than relying on a
        // fixed index.
        val japanese = (0 until grid.adapter.count).first { (grid.adapter.getItem(it) as LangEntity).full == "ja-JP" }
        // The row view comes from the adapter, and its click handler is what selects the language.
        grid.adapter.getView(japanese, null, grid).performClick()
        idleMain()
        assertEquals(listOf("ja-JP", "ja-JP"), listOf(UserSetting.getData(UserSetting.speechLang, ""), MyApp.currentSpeechLang))
        assertEquals("ja-JP", document("users/$uid")["speechLang"])

        // Done closes the dialog and lets the upload go on.
        lang.dialog!!.findViewById<View>(R.id.bottomDoneBtn).performClick()
        idleMain()
        assertNull(fragments(activity).findFragmentByTag("lang-select"))

        assertEquals(UploadTaskActivity::class.java.name, started(activity))
        val name = "users/$uid/posts/${MyApp.post!!.filename}"
        val doc = document(name)
        // Speech is stored as video_audio, with the chosen language and a time of 2.
        assertEquals(listOf("video_audio", 2L, "ja-JP"), listOf(doc["type"], doc["time"], doc["languageCode"]))
        // The video, the extracted sound and the thumbnail are stored under the same name with the
        // extensions mp4, flac and png.
        assertArrayEquals(File(dir, "clip.mp4").readBytes(), stored("$name.mp4"))
        assertArrayEquals(File(cache, AppDefine.tmpAudioPath).readBytes(), stored("$name.flac"))
        assertTrue(stored("$name.png")!!.isNotEmpty())
        // 60 less the 2 points charged.
        assertEquals(58, UserSetting.getIntData(UserSetting.point, 0))
    }

    @Test
    fun aFailedUploadClosesTheProgressAndSaysSo() {
        val activity = signedIn()
        // No first frame: there is no thumbnail to upload.
        pickVideo(activity, "1000", frame = false)

        start(activity, "Talk")!!.choose(0)
        idleMain()

        assertNull(fragments(activity).findFragmentByTag("file-upload"))
        assertEquals(context.getString(R.string.error), ShadowToast.getTextOfLatestToast())
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }
        assertFalse(UploadTaskActivity::class.java.name in started.toList())
    }

    @Test
    fun startNeedsATitleAndEnoughPoints() {
        val uid = newUid()
        val activity = signedIn(uid)
        pick(activity, image())

        assertNull(start(activity, ""))
        assertEquals(context.getString(R.string.noTitle), ShadowToast.getTextOfLatestToast())

        // Setting points in Firestore is enough for the app's stored value to follow once the
        // looper has run.
        FirebaseFirestore.getInstance().document("users/$uid").update("point", 0L)
        idleMain()
        start(activity, "Menu")!!.choose(0)
        idleMain()
        val notice = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(context.getString(R.string.notEnough), notice.findViewById<TextView>(android.R.id.message)!!.text.toString())
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()

        assertEquals(PointActivity::class.java.name, started(activity))
        assertNull(MyApp.post)
        assertEquals(0, UserSetting.getIntData(UserSetting.point, -1))
        assertNull(fragments(activity).findFragmentByTag("file-upload"))
    }

    @Test
    fun sizesAreShownInSiUnitsAcrossTheBoundaries() {
        val home = HomeFragment()
        assertEquals(
            listOf("999 B", "1.0 kB", "999.9 kB", "1.0 MB", "2.1 GB", "-1.0 kB"),
            listOf(999, 1000, 999_949, 999_950, Int.MAX_VALUE, -1000).map { home.humanReadableByteCountSI(it) }
        )
    }
}
