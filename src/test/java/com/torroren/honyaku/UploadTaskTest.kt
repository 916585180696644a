/*
 * Drives UploadTaskActivity under Robolectric through a post's life. Each test writes a post
 * document, sets MyApp.post to the matching entity and opens the screen. It then rewrites the
 * document's status and checks the progress step, whether the animation loops, the texts and what
 * a tap starts. Every write and click is followed by idleMain before anything is asserted. setUp
 * runs before each test: it points Lottie at a recording fetcher, clears Lottie's cache and the
 * recorded URLs, and hands MyApp the test's uid.
 */
package com.torroren.honyaku

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.airbnb.lottie.Lottie
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieConfig
import com.google.android.gms.ads.AdView
import com.google.firebase.firestore.FirebaseFirestore
import com.kofigyan.stateprogressbar.StateProgressBar
import com.kofigyan.stateprogressbar.StateProgressBar.StateNumber
import com.torroren.honyaku.define.AppDefine
import com.torroren.honyaku.entity.PostEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.UnknownServiceException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class UploadTaskTest {
    private val firestore = FirebaseFirestore.getInstance()
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh newUid() result for
     * its users/ path, while the shared store keeps the documents earlier tests wrote.
     */
    private val uid = newUid()
    companion object {
        /** The animation URLs the screen asked for; Lottie keeps the first fetcher it is given. */
        private val animations: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())
    }

    @Before
    fun setUp() {
        // The screen loads its animations by URL: record them and answer as an offline device does.
        Lottie.initialize(LottieConfig.Builder().setNetworkFetcher { url ->
            animations.add(url)
            // Each fetch fails at once, so no animation ever loads; only the recorded URLs show
            // which animations the screen asked for.
            throw UnknownServiceException("offline")
        }.build())
        // A fetch that an earlier test started may still run; without this, this test's request joins it.
        LottieCompositionFactory.clearCache(RuntimeEnvironment.getApplication())
        // The list sits in the companion and so outlives every test instance; it is emptied after
        // the cache is cleared.
        animations.clear()
        MyApp.uid = uid
    }

    /** Writes the post as Home does and returns the entity Home hands to the screen. */
    private fun upload(filename: String, type: String = "image", time: Int = 30, date: Date = Date()): PostEntity {
        // set replaces the whole document; the date goes in as a string with whole seconds, and
        // time goes in as an Int, which the store keeps as a Long.
        firestore.collection("users").document(uid).collection("posts").document(filename).set(hashMapOf(
            "filename" to filename, "name" to "Menu $filename", "time" to time, "languageCode" to "ja-JP",
            "type" to type, "date" to SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date)))
        // The entity keeps the unformatted Date, and the tests compute their expected times from
        // it.
        return PostEntity("Menu $filename", filename, null, true, date, time, type)
    }

    private fun open(post: PostEntity): UploadTaskActivity {
        MyApp.post = post
        // MyApp.post is assigned first because setup() creates, starts and resumes the activity in
        // one call.
        return Robolectric.buildActivity(UploadTaskActivity::class.java).setup().get().also { idleMain() }
    }

    private fun backend(filename: String, status: String) {
        // update fails when the document does not exist, so a post must already be uploaded under
        // this filename.
        firestore.document("users/$uid/posts/$filename").update("status", status)
        idleMain()
    }

    private fun UploadTaskActivity.step() = findViewById<StateProgressBar>(R.id.state_progress_bar).currentStateNumber

    private fun UploadTaskActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Robolectric turns an endless repeat into one more play, so a loop reads as a count above 0. */
    private fun UploadTaskActivity.loops() = findViewById<LottieAnimationView>(R.id.animationView).repeatCount > 0

    /**
     * Returns the Intent of the activity the tap started, or null when it started none; reading it
     * also takes it off the shadow's queue.
     */
    private fun UploadTaskActivity.tapResult(): Intent? {
        findViewById<View>(R.id.completeTime).performClick()
        idleMain()
        return shadowOf(this).nextStartedActivity
    }

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Opens the dialog that moreButton shows and clicks its item at index; the last test uses 0 to
     * rename and 1 to delete.
     */
    private fun UploadTaskActivity.more(index: Int) {
        findViewById<View>(R.id.moreButton).performClick()
        idleMain()
        latestAlert().listView.performItemClick(null, index, index.toLong())
        idleMain()
    }

    /**
     * Walks the view tree depth-first and collects every EditText; the rename test uses it to find
     * the field inside the dialog's window.
     */
    private fun View.editTexts(): List<EditText> = when (this) {
        is EditText -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).editTexts() }
        else -> emptyList()
    }

    @Test
    fun uploadedPostFollowsTheBackendToItsResult() {
        val date = Date()
        val activity = open(upload("menu", date = date))

        assertEquals("Menu menu", activity.text(R.id.navText))
        // With time 30 the estimate is 30/15 + 3 = 5 minutes after the upload date.
        assertEquals(SimpleDateFormat("HH:mm").format(Date(date.time + 5 * 60_000)), activity.text(R.id.featureTime))
        assertEquals(View.VISIBLE, activity.findViewById<AdView>(R.id.adView).visibility)
        assertEquals(StateNumber.TWO to true, activity.step() to activity.loops())

        backend("menu", "translating")
        assertEquals(StateNumber.THREE to true, activity.step() to activity.loops())

        backend("menu", "success")
        assertEquals(StateNumber.FOUR to false, activity.step() to activity.loops())
        assertEquals("Open the translation", activity.text(R.id.completeTime))
        assertEquals("", activity.text(R.id.featureTime))
        // Lottie fetches off the main thread, so the test polls until three distinct URLs have
        // been requested.
        waitUntil("an animation for each stage") { animations.distinct().size == 3 }

        assertEquals(ImageActivity::class.java.name, activity.tapResult()?.component?.className)
        assertEquals("menu", MyApp.post?.filename)
    }

    @Test
    fun statusSetsTheStepAndAnUnknownOneCountsAsAnalyzing() {
        val activity = open(upload("steps"))

        // The statuses go back and forth, so each one is checked after a different one; queued,
        // which is none of the named statuses, must give TWO like analyzing.
        for ((status, step) in listOf("translating" to StateNumber.THREE, "analyzing" to StateNumber.TWO,
                "translating" to StateNumber.THREE, "queued" to StateNumber.TWO, "failure" to StateNumber.FOUR)) {
            backend("steps", status)
            assertEquals(status, step, activity.step())
        }
        assertEquals("Why did it fail?", activity.text(R.id.completeTime))
        assertEquals("Error", activity.text(R.id.featureTime))
    }

    @Test
    fun anErrorExplainsWhyAndLinksToHelp() {
        val activity = open(upload("broken"))
        backend("broken", "error")
        assertEquals(StateNumber.FOUR, activity.step())

        for ((button, url) in listOf(DialogInterface.BUTTON_NEGATIVE to AppDefine.qAUrl,
                DialogInterface.BUTTON_NEUTRAL to AppDefine.contactUrl)) {
            // On error a tap starts no activity and shows the explanation dialog instead; the
            // dialog is reopened for each button tested.
            assertNull(activity.tapResult())
            val dialog = latestAlert()
            assertEquals(activity.getString(R.string.whyDetail), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            dialog.getButton(button).performClick()
            idleMain()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }

    @Test
    fun estimateIsAMinuteEvery15SecondsPlusThreeOr15SecondsWithoutATime() {
        // Calendar months count from 0, so this date is 1 May at 10:00:50.
        val date = GregorianCalendar(2024, 4, 1, 10, 0, 50).time

        // 29/15 is 1 in integer division; plus 3 gives 4 minutes, so 10:04:50, shown as 10:04.
        assertEquals("10:04", open(upload("long", time = 29, date = date)).text(R.id.featureTime))
        // Time 0 gets the 15-second estimate: 10:00:50 plus 15 s is 10:01:05, shown as 10:01.
        assertEquals("10:01", open(upload("short", time = 0, date = date)).text(R.id.featureTime))
    }

    @Test
    fun successOpensTheResultScreenOfItsTypeAndAnUnknownTypeAsVideo() {
        // pdf is none of the named video types and must open VideoActivity; image, in the first
        // test, opens ImageActivity.
        for ((type, screen) in listOf("video" to VideoActivity::class.java, "video_audio" to VideoAudioActivity::class.java,
                "video_text_audio" to VideoTextAudioActivity::class.java, "pdf" to VideoActivity::class.java)) {
            val activity = open(upload(type, type = type))
            backend(type, "success")
            assertEquals(type, screen.name, activity.tapResult()?.component?.className)
        }
    }

    @Test
    fun aClosedScreenNoLongerFollowsThePost() {
        MyApp.post = upload("left")
        val screen = Robolectric.buildActivity(UploadTaskActivity::class.java).setup()
        idleMain()
        // After destroy, the status change must leave the step where it was, at TWO.
        screen.pause().stop().destroy()

        backend("left", "translating")
        assertEquals(StateNumber.TWO, screen.get().step())
    }

    @Test
    fun moreRenamesAndDeletesThePost() {
        val activity = open(upload("sign"))
        val document = firestore.document("users/$uid/posts/sign")

        activity.more(0)
        val rename = latestAlert()
        val field = rename.window!!.decorView.editTexts().single()
        assertEquals("Menu sign", field.text.toString())
        field.setText("Station sign")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        // result is read without waiting, because the task that get returns is already complete.
        assertEquals("Station sign", document.get().result.get("name"))
        assertEquals("Renamed", ShadowToast.getTextOfLatestToast())

        activity.more(1)
        assertNull(document.get().result.data)
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
