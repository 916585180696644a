/*
 * Plays a stored video with overlay labels for detected text and a line of spoken subtitles, all
 * loaded from Firebase Storage for the post in MyApp.post. fetchVideo sets the video source and
 * seek bar listener, while fetchData downloads detected boxes, their translations, an SRT of the
 * speech and the speech translations in parallel. Video preparation, the detect and translation
 * loads and the first window focus each set a flag and call displayTranslateLabel, which builds
 * the labels once all four flags are true. A 10 ms main-thread loop copies the playback position
 * into the seek bar, whose change callback shows the labels and subtitle for that moment.
 */
package com.torroren.honyaku

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.torroren.honyaku.define.AppDefine
import com.torroren.honyaku.entity.ItemEntity
import com.torroren.honyaku.entity.PostEntity
import com.torroren.honyaku.entity.TransEntity
import com.torroren.honyaku.helper.FirestoreRepository
import com.torroren.honyaku.ui.video.DrawTransCanvas
import com.torroren.honyaku.ui.video.SrtParser
import com.torroren.honyaku.ui.video.Subtitle
import com.torroren.honyaku.ui.video.Timestamp
import com.torroren.honyaku.util.CLog
import com.torroren.honyaku.util.ELog
import com.torroren.honyaku.util.TextLabel
import com.torroren.honyaku.util.bgc
import com.torroren.honyaku.util.millsToMin
import com.torroren.honyaku.util.openUrl
import com.torroren.honyaku.util.rstr
import com.torroren.honyaku.util.toast
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * All playback and overlay state lives in fields; the four Boolean flags below are only ever set
 * to true, and together they gate the one-time label build.
 */
class VideoTextAudioActivity : AppCompatActivity() {
    private var playBtn: Button? = null
    private var transBtn: Button? = null
    private var transView: View? = null
    private var dlc: DrawTransCanvas? = null
    /**
     * A new builder is made on every finished drag on the canvas, then given a click handler and
     * shown by addSelectRange; null until the first drag.
     */
    var balloon: Balloon.Builder? = null
    var transState: Boolean = false
    var detectState: Boolean = false
    var screenState: Boolean = false
    var videoState: Boolean = false
    /**
     * Main-looper handler for progressRunnable; each place that posts the runnable removes pending
     * copies first, so one 10 ms loop runs at a time.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_text_audio)

        // With no post selected nothing is wired, so the screen gets no video, data or button
        // handlers.
        if (MyApp.post != null) {
            findViewById<AppCompatButton>(R.id.button_close).setOnClickListener {
                finish()
            }

            findViewById<AppCompatButton>(R.id.button_setting).setOnClickListener {
                settingPopup()
            }

            // Tapping the subtitle line opens the popup for the subtitle syncSrt last matched,
            // showing its translation or, if none is loaded, the original text in both fields.
            findViewById<TextView>(R.id.subtitleListView).setOnClickListener {
                subtitle?.let { subtitle ->
                    val trans = transMap[subtitle.text] ?: subtitle.text
                    transTextPopupVoice(subtitle.text, trans)
                }
            }

            changePlayButton()
            // fetchVideo and fetchData only start asynchronous loads; their results arrive later
            // through listeners and meet in displayTranslateLabel.
            fetchVideo()
            fetchData()
            drawPlayBtn()
            drawTransBtn()
            drawSelectBtn()
        }
    }

    private fun changePlayButton() {
        playBtn?.setBackgroundColor(Color.WHITE)
        playBtn?.setText("play")
    }

    private fun changePauseButton() {
        playBtn?.setBackgroundColor(Color.LTGRAY)
        playBtn?.setText("pause")
    }

    /**
     * Position in milliseconds saved by onStop while the video was playing; -1 means nothing to
     * restore, and onResume also skips a saved 0.
     */
    private var lastProgress: Int = -1
    override fun onResume() {
        super.onResume()
        // Resuming seeks back to the saved position, plays on, restarts the tick loop and clears
        // the value so a second onResume does nothing.
        if (lastProgress > 0) {
            findViewById<VideoView>(R.id.videoView).seekTo(lastProgress)
            findViewById<VideoView>(R.id.videoView).start()
            uiHandler.removeCallbacks(progressRunnable)
            uiHandler.postDelayed(progressRunnable, 10L)
            lastProgress = -1
        }
    }

    /**
     * Only a playing video records its position, so a video the user paused stays paused after
     * returning; the tick loop stops either way.
     */
    override fun onStop() {
        super.onStop()
        if (findViewById<VideoView>(R.id.videoView).isPlaying) {
            findViewById<VideoView>(R.id.videoView).pause()
            lastProgress = findViewById<VideoView>(R.id.videoView).currentPosition
        }
        uiHandler.removeCallbacks(progressRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<VideoView>(R.id.videoView).suspend()
    }

    fun drawPlayBtn() {
        playBtn = findViewById<Button>(R.id.button_play)
        playBtn?.setOnClickListener {
            // A tap on a playing video pauses it; otherwise playback starts, seeks to the seek
            // bar's position and restarts the tick loop.
            if (findViewById<VideoView>(R.id.videoView).isPlaying) {
                findViewById<VideoView>(R.id.videoView).pause()
                changePauseButton()
            } else {
                findViewById<VideoView>(R.id.videoView).start()

                changePlayButton()

                uiHandler.removeCallbacks(progressRunnable)
                // Seek bar progress is used directly as milliseconds, because the prepared
                // listener sets its max to the video duration.
                val seekProgress =
                    findViewById<SeekBar>(R.id.seekBar)?.progress
                        ?: (1 / (findViewById<SeekBar>(R.id.seekBar)?.max ?: (1000)))
                findViewById<VideoView>(R.id.videoView).seekTo(seekProgress)
                uiHandler.postDelayed(progressRunnable, 10L)
            }
        }
    }

    /**
     * Shows the original and translated text in editable fields of a bottom sheet; used for the
     * spoken subtitle, which has no visibility check.
     */
    fun transTextPopupVoice(text: String, trans: String) {
        ELog("[text] $text => $trans")

        val view: View = layoutInflater.inflate(R.layout.bottom_sheet_dialog, null)
        view.findViewById<EditText>(R.id.transText).setText(trans)
        view.findViewById<EditText>(R.id.baseText).setText(text)

        val dlg = BottomSheetDialog(this)
        //ダイアログにViewをセットする。
        dlg.setContentView(view)
        dlg.show()
    }

    /**
     * Same popup for an overlay label, found by its tag in nowDisplayList; it opens only while
     * that label is shown, and a tag missing from the map does nothing.
     */
    fun transTextPopup(text: String, trans: String, tag: Int) {
        nowDisplayList[tag]?.let { label ->
            if (label.visibility != View.VISIBLE) {
                return
            }

            ELog("[text] $text => $trans")
            val view: View = layoutInflater.inflate(R.layout.bottom_sheet_dialog, null)
            view.findViewById<EditText>(R.id.transText).setText(trans)
            view.findViewById<EditText>(R.id.baseText).setText(text)

            val dlg = BottomSheetDialog(this)
            //ダイアログにViewをセットする。
            dlg.setContentView(view)
            dlg.show()
        }
    }

    /**
     * Offers rename and delete for the current post; with no post set, no sheet appears.
     */
    fun settingPopup() {
        CLog("setting-popup")
        val post = MyApp.post ?: return
        CLog("setting-popup2")
        val view: View =
            layoutInflater.inflate(R.layout.setting_bottom_sheet_dialog, null)
        val dlg = BottomSheetDialog(this)

        view.findViewById<AppCompatButton>(R.id.renameBtn).setOnClickListener {
            changeNameAction(post)
        }
        view.findViewById<AppCompatButton>(R.id.deleteBtn).setOnClickListener {
            deleteAction(post)
        }

        //コンテントにViewをセットする。
        dlg.setContentView(view)
        dlg.show()
    }

    /**
     * Asks for a new name in a field prefilled with the current one, or empty when the name is
     * null; OK sends the rename and shows the toast right after the call, and Cancel just closes.
     */
    fun changeNameAction(postEntity: PostEntity) {
        CLog("change name: ${postEntity.name}")
        val myedit = EditText(this)
        myedit.setText(postEntity.name ?: "")
        var builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(rstr(R.string.enterTitle))
        builder.setView(myedit)

        builder.setPositiveButton(rstr(R.string.ok)) { dialog, which ->
            postEntity?.let {
                FirestoreRepository().renamePost(it, myedit.text.toString())
                toast(applicationContext, rstr(R.string.renamed))
            }
        }
        builder.setNegativeButton(rstr(R.string.cancel), null)
        builder.show()
    }

    /**
     * Deletes the post, shows a toast and closes the screen, in that order.
     */
    fun deleteAction(postEntity: PostEntity) {
        FirestoreRepository().deletePost(postEntity)
        CLog("delete: ${postEntity.name}")
        applicationContext?.let {
            toast(it, rstr(R.string.deleted))
        }
        finish()
    }

    /**
     * Toggles the transActive view; any state other than INVISIBLE, GONE included, counts as shown
     * and is hidden, and the button is grey while the view shows.
     */
    fun drawTransBtn() {
        transBtn = findViewById<Button>(R.id.button_trans)
        transView = findViewById<View>(R.id.transActive)
        transBtn?.setOnClickListener {
            if (transView?.visibility == View.INVISIBLE) {
                transView?.visibility = View.VISIBLE
                transBtn?.setBackgroundColor(Color.LTGRAY)
            } else {
                transView?.visibility = View.INVISIBLE
                transBtn?.setBackgroundColor(Color.WHITE)
            }
        }
    }

    /**
     * setupPlayToolTip runs first so dlc is assigned before the toggle reads it; as with the trans
     * button, only INVISIBLE counts as hidden.
     */
    fun drawSelectBtn() {
        setupPlayToolTip()
        val selectBtn = findViewById<Button>(R.id.button_select)
        selectBtn.setOnClickListener {
            if (dlc?.visibility == View.INVISIBLE) {
                dlc?.visibility = View.VISIBLE
                selectBtn.setBackgroundColor(Color.LTGRAY)
            } else {
                dlc?.visibility = View.INVISIBLE
                selectBtn.setBackgroundColor(Color.WHITE)
            }
        }
    }

    /**
     * Each finished drag on the canvas reports its start and end corners; a fresh balloon builder
     * carrying the prompt text is made, then addSelectRange decides whether to show it.
     */
    fun setupPlayToolTip() {
        dlc = findViewById<DrawTransCanvas>(R.id.dlc)
        dlc?.callback = { mStartX, mStartY, mEndX, mEndY ->
            balloon = Balloon.Builder(baseContext)
                .setArrowSize(12)
                .setTextSize(15f)
                .setArrowOrientation(ArrowOrientation.TOP)
                .setTextColorResource(R.color.white)
                .setWidthRatio(0.5f)
                .setHeight(55)
                .setArrowPosition(0.5f)
                .setCornerRadius(4f)
                .setText(rstr(R.string.dragRange))
                .setBackgroundColorResource(R.color.tooltipColor)
                .setBalloonAnimation(BalloonAnimation.FADE)
                .setLifecycleOwner(this)

            addSelectRange(mStartX, mStartY, mEndX, mEndY)
        }
    }

    /**
     * The storage path is turned into a download URL asynchronously and the video is set only on
     * success; on failure videoState stays false, so the labels and the loading indicator wait.
     */
    fun fetchVideo() {
        val post = MyApp.post ?: return
        val storage = FirestoreRepository().getStorageDB()
        val path =
            "${AppDefine.bucketPath}/${String.format(AppDefine.storePathMP4, MyApp.uid, post.filename)}"
        ELog("[start] load video $path")
        val ref = storage.getReferenceFromUrl(path)

        ref.getDownloadUrl().addOnSuccessListener { uri ->
            ELog("[success] load video $path : $uri")
            findViewById<VideoView>(R.id.videoView).setVideoURI(uri)
        }.addOnFailureListener {
            ELog("[failure] load video $path")
        }

        // Once prepared, the seek bar max becomes the duration in milliseconds, so progress and
        // video positions share one unit; a 90 000 ms clip gives max 90000.
        findViewById<VideoView>(R.id.videoView).setOnPreparedListener {
            videoState = true
            displayTranslateLabel()

            findViewById<VideoView>(R.id.videoView).seekTo(0)

            findViewById<TextView>(R.id.totalDurationLabel).text = millsToMin(it.duration)
            findViewById<SeekBar>(R.id.seekBar).max = findViewById<VideoView>(R.id.videoView).duration
            changePauseButton()
        }

        // On completion the tick loop stops, and the time label and seek bar are pinned to the
        // end.
        findViewById<VideoView>(R.id.videoView).setOnCompletionListener {
            findViewById<VideoView>(R.id.videoView).resume()
            uiHandler.removeCallbacks(progressRunnable)
            findViewById<TextView>(R.id.currentDurationLabel).text =
                findViewById<TextView>(R.id.totalDurationLabel).text
            findViewById<SeekBar>(R.id.seekBar).progress = findViewById<SeekBar>(R.id.seekBar).max
            changePauseButton()
        }

        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                // Whether the video played when the drag began, so that it plays on once released.
                var wasPlaying = false

                // Fires both for drags and for the tick loop's updates; only drags seek the video,
                // but both refresh the time labels, the overlay labels and the subtitle.
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    val seekProgress = seekBar?.progress ?: 1
                    // Divides by 1000 and multiplies back, so the value stays in milliseconds:
                    // 2500 gives 2.5, then 2500.
                    val calcProgress =
                        (((seekProgress) * 1f) / (1000f) * (1000f)).toInt()

                    if (fromUser) {
                        findViewById<VideoView>(R.id.videoView).seekTo(calcProgress)
                    }
                    findViewById<TextView>(R.id.currentDurationLabel).text =
                        millsToMin(findViewById<VideoView>(R.id.videoView).currentPosition)
                    findViewById<TextView>(R.id.totalDurationLabel).text =
                        millsToMin(findViewById<VideoView>(R.id.videoView).duration)
                    // Label segments are compared in seconds, so a progress of 2500 ms is passed
                    // as 2.5.
                    syncSeekBar(seekProgress / 1000f)
                    syncSrt(calcProgress)
                }

                // The tick loop is stopped during the drag so it cannot write the playback
                // position over the user's thumb position.
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    wasPlaying = findViewById<VideoView>(R.id.videoView).isPlaying
                    findViewById<VideoView>(R.id.videoView).pause()
                    uiHandler.removeCallbacks(progressRunnable)
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    uiHandler.removeCallbacks(progressRunnable)

                    // Seeks to where the thumb was released, resumes only if the video was playing
                    // when the drag began, then restarts the tick loop.
                    findViewById<VideoView>(R.id.videoView).seekTo(
                        seekBar?.progress ?: 0
                    )
                    if (wasPlaying) {
                        findViewById<VideoView>(R.id.videoView).start()
                    }

                    uiHandler.postDelayed(progressRunnable, 10L)
                }
            }
        )
    }

    /**
     * Subtitle under the current position, or null between lines; read by the subtitle tap
     * handler.
     */
    var subtitle: Subtitle? = null
    var subtitles = mutableListOf<Subtitle>()
    /**
     * Converts the position to a Timestamp and keeps subtitles whose compareTo gives exactly 1
     * against begin and -1 against end; the first match is shown translated when transMap has it,
     * otherwise as is, and no match clears the line.
     */
    fun syncSrt(videoProgress: Int) {
        val time: Timestamp = Timestamp.fromMilliseconds(videoProgress)
        val subtitles =
            subtitles.filter { time.compareTo(it.begin) == 1 && time.compareTo(it.end) == -1 }
        if (subtitles.count() > 0) {
            subtitle = subtitles.first()
            val text = subtitles.first().text
            val trans = transMap[text] ?: text
            findViewById<TextView>(R.id.subtitleListView).text = trans
        } else {
            subtitle = null
            findViewById<TextView>(R.id.subtitleListView).text = ""
        }
    }

    /**
     * Rebuilds nowDisplayList from scratch: a label whose entity segment holds targetTime, ends
     * included, is shown and stored under its Int tag; others, and labels without an entity, are
     * hidden. A segment from 1.0 to 3.0 shows at 1.0, 2.5 and 3.0.
     */
    fun syncSeekBar(targetTime: Float) {
        CLog("seek: $targetTime")
        nowDisplayList.clear()
        viewList.forEach { label ->
            val entity = label.entity
            if (entity != null && entity.segmentStart <= targetTime && entity.segmentEnd >= targetTime) {
                label.visibility = View.VISIBLE
                nowDisplayList.put(label.tag as Int, label)
            } else {
                label.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * While the video plays, copies duration and position into the seek bar, which runs the seek
     * bar listener with fromUser false; it reposts itself every 10 ms whether or not it is
     * playing, so only removeCallbacks stops it.
     */
    private var progressRunnable: Runnable = object : Runnable {
        override fun run() {
            runOnUiThread(
                object : Runnable {
                    override fun run() {
                        findViewById<VideoView>(R.id.videoView)?.let {
                            if (it.isPlaying == true) {
                                // Sets max to the duration in milliseconds, so progress can hold
                                // currentPosition directly.
                                findViewById<SeekBar>(R.id.seekBar).max = it.duration
                                findViewById<SeekBar>(R.id.seekBar).progress = it.currentPosition
                            }
                        }
                    }
                })
            uiHandler.postDelayed(this, 10L)

        }
    }

    /**
     * Every label built by drawView; the map below holds only those shown now, by tag, and
     * addSelectRange and transTextPopup read only the map.
     */
    var viewList = mutableListOf<TextLabel>()
    var nowDisplayList = mutableMapOf<Int, TextLabel>()
    /**
     * Builds one hidden label per detected item, placed by TextLabel.makeRect from the video
     * view's current size, so it must run after layout. Tags count up from 1, a tap on a label
     * calls transTextPopup with its text, translation and tag, and syncSeekBar later decides which
     * labels show.
     */
    fun drawView() {
        CLog("[draw] translate")
        val videoView: VideoView = findViewById<VideoView>(R.id.videoView)
        ELog("[alv][w]" + videoView.width.toString())
        ELog("[alv][h]" + videoView.height.toString())

        var tag = 0
        CLog("[trans-contents] ${contents.size}")
        contents.forEach { child ->
            tag++
            val areaRect = TextLabel.makeRect(child, videoView.width.toFloat(), videoView.height.toFloat(), 0f)

            // label position x,y
            val label = TextLabel(this)
            label.tag = tag
            label.bgc(R.color.yellowBackground)
            label.x = areaRect.left.toFloat()
            label.y = areaRect.top.toFloat()
            label.width = areaRect.right
            label.height = areaRect.bottom
            label.text = transMap[child.text] ?: child.text
            label.entity = child
            label.visibility = View.INVISIBLE
            // Empty when no translation exists, while the visible text falls back to the original.
            label.trans = transMap[child.text] ?: ""
            label.callback = { text, trans, i -> transTextPopup(text, trans, i) }
            viewList.add(label)
            findViewById<RelativeLayout>(R.id.translateView).addView(label)
        }
    }

    /**
     * Detected items, and a map from original to translated text; both translation files write
     * into the one map, so whichever arrives later overwrites entries with the same key.
     */
    var contents: List<ItemEntity> = listOf()
    var transMap: MutableMap<String, String> = mutableMapOf()
    /**
     * Starts four independent downloads for the post; each success or failure arrives on its own
     * listener in any order, and none waits for another.
     */
    fun fetchData() {
        val post = MyApp.post ?: return
        val uid = MyApp.uid
        val storage = FirestoreRepository().getStorageDB()
        // Caps each download at 10 MiB (10 485 760 bytes); a larger file fails the getBytes task,
        // which is only logged.
        val maxSize = 1024L * 1024 * 10

        val path =
            "${AppDefine.bucketPath}/${
                String.format(
                    AppDefine.storePathDetect,
                    uid,
                    post.filename
                )
            }"
        ELog("[start] load detect $path")
        storage.getReferenceFromUrl(path).getBytes(maxSize)
            .addOnSuccessListener { itBytes ->
                var json = String(itBytes, Charsets.UTF_8)
                try {
                    var items =
                        Gson().fromJson<List<ItemEntity>>(
                            json,
                            object : TypeToken<List<ItemEntity>>() {}.type
                        )
                    // An empty detect list leaves detectState false, so displayTranslateLabel
                    // keeps waiting.
                    if (items.count() > 0) {
                        detectState = true
                        contents = items
                        ELog("[aaaa] ${items.first()}")
                        displayTranslateLabel()
                    }
                } catch (e: JsonParseException) {
                    ELog("[detect json]json: $json\n${e.toString()}")
                }
            }.addOnFailureListener {
                ELog("[detect json]failure: ${it.toString()}")
            }

        val pathTr =
            "${AppDefine.bucketPath}/${String.format(AppDefine.storePathTrans, uid, post.filename)}"
        ELog("[start] load trans $pathTr")
        storage.getReferenceFromUrl(pathTr).getBytes(maxSize)
            .addOnSuccessListener { itBytes ->
                var json = String(itBytes, Charsets.UTF_8)
                try {
                    var items =
                        Gson().fromJson<List<TransEntity>>(
                            json,
                            object : TypeToken<List<TransEntity>>() {}.type
                        )
                    // transState is set only for a non-empty list, but displayTranslateLabel is
                    // asked either way.
                    if (items.count() > 0) {
                        transState = true
                        items.forEach {
                            transMap.put(it.base, it.trans)
                        }
                    }
                    displayTranslateLabel()
                } catch (e: JsonParseException) {
                    ELog("[trans json]json: $json\n${e.toString()}")
                }
            }.addOnFailureListener {
                ELog("[trans json]failure: ${it.toString()}")
            }

        val pathVoice =
            "${AppDefine.bucketPath}/${
                String.format(
                    AppDefine.storePathVoice,
                    uid,
                    post.filename
                )
            }"
        ELog("[start] load detect $pathVoice")
        storage.getReferenceFromUrl(pathVoice).getBytes(maxSize)
            .addOnSuccessListener { itBytes ->
                var json = String(itBytes, Charsets.UTF_8)
                try {
                    // SrtParser reads a File, so the SRT bytes go to a cache file first; the
                    // subtitle list is replaced as a whole on success.
                    val tmpFile = File(applicationContext?.cacheDir, AppDefine.tmpSrtPath)
                    tmpFile.writeBytes(itBytes)
                    val srt = SrtParser().parse(tmpFile)
                    subtitles = srt.subtitles.toMutableList()
                    ELog("${srt.subtitles}")
                } catch (e: JsonParseException) {
                    ELog("[srt json]json: $json\n${e.toString()}")
                }
            }.addOnFailureListener {
                ELog("[srt json]failure: ${it.toString()}")
            }

        val pathVoiceTrans =
            "${AppDefine.bucketPath}/${
                String.format(
                    AppDefine.storePathVoiceTrans, uid, post.filename
                )
            }"
        ELog("[start] load trans $pathVoiceTrans")
        storage.getReferenceFromUrl(pathVoiceTrans).getBytes(maxSize)
            .addOnSuccessListener { itBytes ->
                var json = String(itBytes, Charsets.UTF_8)
                try {
                    var items =
                        Gson().fromJson<List<TransEntity>>(
                            json,
                            object : TypeToken<List<TransEntity>>() {}.type
                        )
                    // Spoken-text translations fill transMap as well, but do not set transState,
                    // so they never unlock the labels alone.
                    if (items.count() > 0) {
                        items.forEach {
                            transMap.put(it.base, it.trans)
                        }
                    }
                    displayTranslateLabel()
                } catch (e: JsonParseException) {
                    ELog("[trans json]json: $json\n${e.toString()}")
                }
            }.addOnFailureListener {
                ELog("[trans json]failure: ${it.toString()}")
            }

    }


    /**
     * Set to false by the first successful build, so drawView runs at most once even though
     * several callbacks call displayTranslateLabel.
     */
    var firstLoaded = true
    /**
     * Hides the loading indicator and builds the labels only when detect, translation, window and
     * video are all ready and no build has run yet.
     */
    fun displayTranslateLabel() {
        CLog(
            "redraw: [transState:${transState}] [detectState:${detectState}] [screenState:${screenState}] [firstLoaded:$firstLoaded]"
        )

        if (transState && detectState && screenState && videoState && firstLoaded) {
            firstLoaded = false

            findViewById<ProgressBar>(R.id.nowLoading).visibility = View.GONE
            drawView()
        }
    }

    /**
     * Window focus is taken as the sign that views are laid out and sized; later focus changes set
     * the flag again but redraw nothing once firstLoaded is false.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        screenState = true
        if (firstLoaded) {
            displayTranslateLabel()
        }
    }

    /**
     * Nothing happens when no label is shown, when the drag is too small, or when no shown label
     * lies wholly inside it; otherwise the picked labels flash and a balloon offers their joined
     * text.
     */
    fun addSelectRange(mStartX: Int, mStartY: Int, mEndX: Int, mEndY: Int) {
        dlc?.let { player ->
            if (nowDisplayList.isEmpty()) {
                return
            }

            ELog("real select ${mStartX} => ${mEndX} || ${mStartY} => ${mEndY}")

            // Drags under 30 px in either direction are ignored, as are drags up or left, where
            // the difference is negative.
            if ((mEndX - mStartX) < 30 || (mEndY - mStartY) < 30) {
                return
            }

            var targetLabel = mutableListOf<TextLabel>()
            ELog("player ${player.x} : ${player.y}")
            nowDisplayList.entries.forEach {
                val child = it.value

                // Label bounds are shifted by the canvas position into the drag's coordinates;
                // child.x 100, player.x 20 and width 50 give 120 to 170, strictly inside a drag
                // from 110 to 180.
                val mStartLabelX = (child.x + player.x).toInt()
                val mStartLabelY = (child.y + player.y).toInt()
                val mEndLabelX = mStartLabelX + child.width
                val mEndLabelY = mStartLabelY + child.height

                if (mStartX < mStartLabelX
                    && mStartY < mStartLabelY
                    && mEndLabelX < mEndX
                    && mEndLabelY < mEndY
                ) {
                    targetLabel.add(it.value)
                    ELog("----------- ACTIVE ------------")
                } else {
                    ELog("-----------------------")
                }
            }

            if (targetLabel.isEmpty()) {
                return
            }

            // Texts are joined in nowDisplayList order, each after a space, so the result starts
            // with a space.
            var text = ""
            targetLabel.forEach {
                val label = it
                text += " " + (label.entity?.text ?: "")
            }
            CLog("target text: ${text}")
            // Picked labels flash green for 400 ms, then go back on the main thread, which alone
            // may touch the views.
            targetLabel.forEach { label ->
                label.bgc(R.color.green)
                GlobalScope.launch(Dispatchers.Main) {
                    delay(400)
                    label.bgc(R.color.yellowBackground)
                }
            }

            // The joined text is URL-encoded as UTF-8 and put in the text parameter, with the
            // current language as both page language and target.
            val encodedText = URLEncoder.encode(text, "utf-8")
            balloon?.setOnBalloonClickListener {
                val url =
                    "https://translate.google.co.jp/?hl=${UserSetting.getCurrentLang()}&op=translate&sl=auto&tl=${UserSetting.getCurrentLang()}&text=${encodedText}"
                this.openUrl(url)
            }
            // The balloon is anchored below the first picked label.
            balloon?.build()?.showAlignBottom(targetLabel.first())
            ELog("show balllon: $text")
        }
    }
}
