/*
 * Drives MainActivity's history tab under Robolectric against posts written straight into
 * Firestore, shaped as Home and the backend would shape them. Each test takes a fresh uid, writes
 * posts with post() and storePng(), opens the tab with openHistory(), then reads the grid's child
 * rows for their labels, colours and thumbnails. Data and tab changes reach the screen only once
 * idleMain() has run the main looper, so every helper that changes either ends with it. signOut()
 * runs before each test so that startSignedIn() begins with no user.
 */
package com.torroren.honyaku

import android.net.Uri
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.torroren.honyaku.define.AppDefine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.text.SimpleDateFormat
import java.util.Date
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val firestore = FirebaseFirestore.getInstance()
    /**
     * One hour in milliseconds; spans of days are built from it, as in 24 * hour.
     */
    private val hour = 3_600_000L

    @Before
    fun signOut() {
        FirebaseAuth.getInstance().signOut()
        idleMain()
    }

    /** Writes the post as Home does, then applies the backend's status and thumbnail. */
    private fun post(uid: String, filename: String, type: String, time: Int, date: Date, status: String? = null, thumb: Boolean = false) {
        // A post lives under users/<uid>/posts/<filename>, so the filename is both the document id
        // and the key the rows and taps refer to.
        val document = firestore.collection("users").document(uid).collection("posts").document(filename)
        // The date is stored as yyyy/MM/dd HH:mm:ss text, and time is the number of seconds that
        // video rows show after the word Video.
        document.set(hashMapOf("filename" to filename, "name" to "Post $filename", "time" to time, "languageCode" to "ja-JP",
            "type" to type, "date" to SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date)))
        // Status and thumb are applied as later updates on top of the first write; a null status
        // leaves the field absent, which the first test shows as Analyzing.
        status?.let { document.update("status", it) }
        if (thumb) document.update("thumb", true)
        idleMain()
    }

    private fun storePng(uid: String, filename: String) {
        // A 4x4 RGB image is enough to make a PNG that can be decoded.
        val png = folder.newFile("$filename.png")
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png)
        // Both posts in the thumbnail test get a stored file, so only their post fields differ.
        FirebaseStorage.getInstance(AppDefine.bucketPath).getReference()
            .child(String.format(AppDefine.storePathPng, uid, filename)).putFile(Uri.fromFile(png))
    }

    /**
     * Selecting a bottom-navigation item switches the tab; returning to the dashboard reruns what
     * the tab does on showing, which the last test relies on.
     */
    private fun MainActivity.tab(id: Int) {
        findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = id
        idleMain()
    }

    /**
     * Opens MainActivity signed in as uid and moves it to the history (dashboard) tab.
     */
    private fun openHistory(uid: String) = startSignedIn(uid).get().also { it.tab(R.id.navigation_dashboard) }

    private fun MainActivity.grid() = findViewById<GridView>(R.id.history_recycler_view)

    private fun MainActivity.rows() = grid().let { grid -> (0 until grid.childCount).map(grid::getChildAt) }

    private fun View.label(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.colour(id: Int) = findViewById<TextView>(id).currentTextColor

    /**
     * Clicks the row at position as the grid's item click would, then returns the class name of
     * the activity that click started.
     */
    private fun MainActivity.tap(position: Int): String? {
        grid().performItemClick(rows()[position], position, position.toLong())
        return shadowOf(this).nextStartedActivity.component?.className
    }

    /**
     * One image post is followed through two states. With no status it reads Analyzing in grey,
     * and a tap opens UploadTaskActivity with MyApp.post set to it. Once its status is success it
     * reads Done in green, and a tap opens ImageActivity.
     */
    @Test
    fun historyShowsHomesPostAsTheBackendMovesItAndOpensIt() {
        val uid = newUid()
        val activity = openHistory(uid)
        val date = Date()
        // Written after the screen is already open, so the row must arrive through the live
        // listener.
        post(uid, "sign", "image", 12, date)

        val row = activity.rows().single()
        assertEquals("Post sign", row.label(R.id.titleLabel))
        // A post from today is described as Today, then its hour and minute, then the type name;
        // images carry no seconds.
        assertEquals("Today ${SimpleDateFormat("HH:mm").format(date)} ・ Image", row.label(R.id.descLabel))
        assertEquals("Analyzing" to ContextCompat.getColor(activity, R.color.background_text_color),
            row.label(R.id.statusLabel) to row.colour(R.id.statusLabel))
        assertEquals(UploadTaskActivity::class.java.name, activity.tap(0))
        assertEquals("sign", MyApp.post?.filename)

        firestore.document("users/$uid/posts/sign").update("status", "success")
        idleMain()
        val done = activity.rows().single()
        assertEquals("Done" to ContextCompat.getColor(activity, R.color.green), done.label(R.id.statusLabel) to done.colour(R.id.statusLabel))
        assertEquals(ImageActivity::class.java.name, activity.tap(0))
    }

    /**
     * The rows cover the date words and the statuses. A post 30 hours old reads Yesterday, and one
     * with a fixed older date shows that date without seconds. Every video type, video_text_audio
     * included, reads Video followed by its time in seconds.
     */
    @Test
    fun rowsDescribeDateVideoLengthStatusAndThumbnail() {
        val uid = newUid()
        val old = SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse("2024/05/01 09:15:00")!!
        val yesterday = Date(System.currentTimeMillis() - 30 * hour)
        storePng(uid, "shown")
        storePng(uid, "hidden")
        // The dates put the rows newest first as error, shown, hidden, which the destructuring
        // below relies on.
        post(uid, "error", "video_audio", 5, Date(System.currentTimeMillis() - hour), "error")
        post(uid, "shown", "video", 42, yesterday, "translating", thumb = true)
        post(uid, "hidden", "video_text_audio", 7, old, "failure")
        val activity = openHistory(uid)

        val (error, shown, hidden) = activity.rows()
        assertEquals("Yesterday ${SimpleDateFormat("HH:mm").format(yesterday)} ・ Video 42 s", shown.label(R.id.descLabel))
        assertEquals("2024/05/01 09:15 ・ Video 7 s", hidden.label(R.id.descLabel))
        val grey = ContextCompat.getColor(activity, R.color.background_text_color)
        // Only translating takes the link colour; error and failure both use the grey background
        // text colour.
        assertEquals(listOf("Error" to grey, "Translating" to ContextCompat.getColor(activity, R.color.linkColor), "Failed" to grey),
            listOf(error, shown, hidden).map { it.label(R.id.statusLabel) to it.colour(R.id.statusLabel) })
        // The thumbnail loads off the main thread, so the test polls. The hidden row has a PNG
        // stored as well, but thumb is unset and its image stays empty.
        waitUntil("the thumbnail") { shown.findViewById<ImageView>(R.id.thumbImageView).drawable != null }
        assertNull(hidden.findViewById<ImageView>(R.id.thumbImageView).drawable)
    }

    /**
     * The grid and the empty view swap visibility as posts come and go, in both directions, while
     * the activity stays open.
     */
    @Test
    fun postsComeNewestFirstAndNoneShowsTheEmptyView() {
        val uid = newUid()
        val activity = openHistory(uid)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyView).visibility)
        assertEquals(View.GONE, activity.grid().visibility)

        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        post(uid, "a", "image", 0, format.parse("2023/01/02 08:00:00")!!)
        post(uid, "b", "video", 10, Date(System.currentTimeMillis() - hour))
        post(uid, "c", "image", 0, format.parse("2024/03/04 20:30:00")!!)
        // A post under another uid must not appear in this user's list.
        post(newUid(), "d", "image", 0, Date())
        // Rows are newest first by the date field: b is an hour old, and c and a carry fixed past
        // dates, with c the later of the two.
        assertEquals(listOf("Post b", "Post c", "Post a"), activity.rows().map { it.label(R.id.titleLabel) })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyView).visibility)

        listOf("a", "b", "c").forEach { firestore.document("users/$uid/posts/$it").delete() }
        idleMain()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyView).visibility)
        assertEquals(View.GONE, activity.grid().visibility)
    }

    /**
     * The prompt depends on the install time. Six days after install no dialog shows. Eight days
     * after install it shows on the next visit to the tab. Once dismissed, another visit shows
     * nothing new, so the count of shown dialogs stays at one.
     */
    @Test
    fun reviewDialogShowsOnlyAWeekAfterInstallAndNotAgainWithinAWeek() {
        val uid = newUid()
        val app = MyApp.context
        // The shadow package info is mutable, so moving firstInstallTime back makes the app look
        // older.
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        installed.firstInstallTime = System.currentTimeMillis() - 6 * 24 * hour
        val activity = openHistory(uid)
        assertEquals(0, ShadowDialog.getShownDialogs().size)

        installed.firstInstallTime = System.currentTimeMillis() - 8 * 24 * hour
        activity.tab(R.id.navigation_home)
        activity.tab(R.id.navigation_dashboard)
        val dialog = ShadowDialog.getShownDialogs().single()
        assertEquals(activity.getString(R.string.ask1), dialog.findViewById<TextView>(android.R.id.message).text.toString())
        dialog.dismiss()

        activity.tab(R.id.navigation_home)
        activity.tab(R.id.navigation_dashboard)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }
}
