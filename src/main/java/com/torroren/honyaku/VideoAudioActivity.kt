/*
 * Plays one stored video with a seek bar and a timed subtitle line, for the post held in
 * MyApp.post. onCreate wires the buttons and starts three remote loads: the video URL, an SRT
 * subtitle file and a JSON list of translations. Each load that finishes sets its flag and calls
 * displayTranslateLabel, which hides the loading spinner once all four readiness flags are true.
 * While the video plays, a Runnable that reposts itself copies the playback position into the seek
 * bar every 10 ms. Each seek-bar change then refreshes the time labels, the segment labels and the
 * subtitle, and the lifecycle methods pause the polling and restore the position.
 */
package com.torroren.honyaku

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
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
import com.torroren.honyaku.util.millsToMin
import com.torroren.honyaku.util.rstr
import com.torroren.honyaku.util.toast
import java.io.File

class VideoAudioActivity : AppCompatActivity() {
    /**
     * Tied to the main looper. progressRunnable reposts itself through this handler, so every
     * start path calls removeCallbacks first; otherwise two loops would run at once.
     */
    val uiHandler = Handler(Looper.getMainLooper())

    /**
     * Playback position in milliseconds saved by onStop; -1 means there is nothing to restore.
     * onResume checks for a value above 0, so a position of exactly 0 is never restored.
     */
    private var lastProgress:Int = -1
    /**
     * Polls the VideoView and keeps reposting itself every 10 ms until removeCallbacks is called.
     * Because the handler already runs on the main thread, runOnUiThread runs the inner block at
     * once.
     */
    private var progressRunnable  = object: Runnable {
        override fun run() {
            this@VideoAudioActivity.runOnUiThread(object: Runnable{
                override fun run() {
                    // This return leaves only the inner Runnable, so the outer run still reposts
                    // at the end.
                    if(this@VideoAudioActivity.findViewById<VideoView>(R.id.videoView)==null){
                        return
                    }
                    if(this@VideoAudioActivity.findViewById<VideoView>(R.id.videoView).isPlaying) {
                        // Setting max and progress from code fires onProgressChanged with fromUser
                        // false. That refreshes the labels, segment views and subtitle without
                        // seeking the video.
                        this@VideoAudioActivity.findViewById<SeekBar>(R.id.seekBar).max =
                            this@VideoAudioActivity.findViewById<VideoView>(R.id.videoView).duration
                        this@VideoAudioActivity.findViewById<SeekBar>(R.id.seekBar).progress =
                            this@VideoAudioActivity.findViewById<VideoView>(R.id.videoView).currentPosition
                    }
                }
            })
            uiHandler.postDelayed(this, 10)
        }
    }

    /**
     * Labels shown or hidden by syncSeekBar according to their entity's segment range; each tag
     * must be an Int. nowDisplayList maps that tag to the labels visible at the current time.
     */
    var viewList: List<TextLabel> = mutableListOf<TextLabel>()
    var nowDisplayList: MutableMap<Int, TextLabel> = mutableMapOf()

    var contents:List<ItemEntity> = mutableListOf()
    /**
     * Maps original subtitle text to its translation. Every lookup falls back to the original text
     * when there is no entry.
     */
    var transMap:MutableMap<String, String> = mutableMapOf()

    /**
     * Subtitle whose time range holds the current position, set by syncSrt; null when none does.
     */
    var subtitle:Subtitle? = null
    var subtitles:List<Subtitle> = mutableListOf()

    /**
     * Readiness flags set by the async loads (trans, detect, video) and by window focus (screen).
     * firstLoaded makes sure the spinner is hidden only once.
     */
    var transState = false
    var screenState = false
    var detectState = false
    var videoState = false
    var firstLoaded = true

    /**
     * Rebuilt by the callback installed in setupPlayToolTip.
     */
    var balloon: Balloon.Builder? = null
    private var dlc: DrawTransCanvas? = null
    private var transBtn: Button? = null
    private var playBtn: Button? = null
    private var transView: View? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_audio)

        // Nothing is wired or loaded without a post, so the screen then has no listeners.
        MyApp.post?.let {
            findViewById<AppCompatButton>(R.id.button_close).setOnClickListener {
                this.finish()
            }

            findViewById<AppCompatButton>(R.id.button_setting).setOnClickListener {
                settingPopup()
            }

            // Tapping the subtitle line opens the original and its translation; it does nothing
            // when no subtitle is current.
            findViewById<TextView>(R.id.subtitleListView).setOnClickListener {
                subtitle?.run {
                    var trans:String = transMap.get(text)?:text
                    transTextPopupVoice(text, trans)
                }
            }

            changePlayButton()
            fetchVideo()
            fetchData()
            drawPlayBtn()
            drawTransBtn()
        }
    }

    /**
     * White background and "play" text.
     */
    private fun changePlayButton() {
        playBtn?.setBackgroundColor(Color.parseColor("#FFFFFFFF"))
        playBtn?.text = "play"
    }

    /**
     * Grey background and "pause" text, set after a pause, after the video is prepared and on
     * completion.
     */
    private fun changePauseButton() {
        playBtn?.setBackgroundColor(Color.parseColor("#FFCCCCCC"))
        playBtn?.text = "pause"
    }



    /**
     * Resets lastProgress to -1 after restoring, so a later resume with no stop in between does
     * not seek again.
     */
    override fun onResume() {
        super.onResume()
        if(lastProgress > 0) {
            findViewById<VideoView>(R.id.videoView).seekTo(lastProgress)
            findViewById<VideoView>(R.id.videoView).start()
            uiHandler.removeCallbacks(progressRunnable)
            uiHandler.postDelayed(progressRunnable, 10)
            lastProgress = -1
        }
    }
    /**
     * Records the position only when the video was playing, so a paused video is not restarted by
     * onResume.
     */
    override fun onStop() {
        super.onStop()
        if(findViewById<VideoView>(R.id.videoView).isPlaying) {
            findViewById<VideoView>(R.id.videoView).pause()
            lastProgress = findViewById<VideoView>(R.id.videoView).currentPosition
        }
        uiHandler.removeCallbacks(progressRunnable )
    }
    override fun onDestroy() {
        super.onDestroy()
        // Releases the VideoView's media resources.
        findViewById<VideoView>(R.id.videoView).suspend()
    }


    /**
     * Toggles playback. When starting, it seeks to the seek bar's position, so a bar dragged while
     * paused decides where playback resumes.
     */
    fun drawPlayBtn() {
        playBtn = findViewById<Button>(R.id.button_play)
        playBtn?.setOnClickListener{
            if(findViewById<VideoView>(R.id.videoView).isPlaying ) {
                findViewById<VideoView>(R.id.videoView).pause()
                changePauseButton()
            }else {
                findViewById<VideoView>(R.id.videoView).start()
                changePlayButton()
                uiHandler.removeCallbacks(progressRunnable)
                // In the fallback, integer division 1/1000 (or 1/max for any max above 1)
                // evaluates to 0.
                var progress = if(findViewById<SeekBar>(R.id.seekBar)!=null){
                    findViewById<SeekBar>(R.id.seekBar).progress
                }else{
                    1/(findViewById<SeekBar>(R.id.seekBar)?.max?:1000)
                }
                findViewById<VideoView>(R.id.videoView).seekTo(progress)
                uiHandler.postDelayed(progressRunnable , 10)
            }
        }
    }


    /**
     * Shows the original and translated text in a bottom sheet; the edited fields are not read
     * anywhere.
     */
    fun transTextPopupVoice(text:String, trans:String) {
        ELog("[text] ${text} => ${trans}")
        val view = layoutInflater.inflate(R.layout.bottom_sheet_dialog, null)
        view.findViewById<EditText>(R.id.transText).setText(trans)
        view.findViewById<EditText>(R.id.baseText).setText(text)

        val dialog = BottomSheetDialog(this)
        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * Offers rename and delete for the current post in a bottom sheet.
     */
    fun settingPopup(){
        CLog("setting-popup")
        MyApp.post?.let { post ->
            CLog("setting-popup2")
            val view = layoutInflater.inflate(R.layout.setting_bottom_sheet_dialog, null)
            val dialog = BottomSheetDialog(this)

            view.findViewById<AppCompatButton>(R.id.renameBtn).setOnClickListener {
                changeNameAction(post)
            }
            view.findViewById<AppCompatButton>(R.id.deleteBtn).setOnClickListener {
                deleteAction(post)
            }

            dialog.setContentView(view)
            dialog.show()
        }
    }

    /**
     * Prefills the current name, or an empty string when it is null. On OK it passes the typed
     * text to renamePost and shows the toast right after that call returns.
     */
    fun changeNameAction(postEntity: PostEntity) {
        CLog("change name: ${postEntity.name}")

        val myedit = EditText(this)
        myedit.setText(postEntity.name?:"")
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(rstr(R.string.enterTitle))
        dialog.setView(myedit)

        dialog.setPositiveButton(rstr(R.string.ok)) { _: DialogInterface, _: Int ->
            postEntity.let {
                FirestoreRepository().renamePost(it, myedit.text.toString())
                toast(applicationContext, rstr(R.string.renamed))
            }
        }
        dialog.setNegativeButton(rstr(R.string.cancel), null)
        dialog.show()
    }

    /**
     * Asks the repository to delete the post, shows a toast and closes the screen.
     */
    fun deleteAction(postEntity: PostEntity) {
        FirestoreRepository().deletePost(postEntity)
        CLog("delete: ${postEntity.name}")
        applicationContext?.let  {
            toast(it, rstr(R.string.deleted))
        }

        finish()
    }

    /**
     * Any visibility other than INVISIBLE counts as shown, so a GONE or VISIBLE transView is
     * hidden by the first tap.
     */
    fun drawTransBtn() {
        transBtn = findViewById<Button>(R.id.button_trans)
        transView = findViewById<View>(R.id.transView)

        transBtn?.setOnClickListener{
            if(transView?.visibility==View.INVISIBLE) {
                transView?.visibility = View.VISIBLE
                transBtn?.setBackgroundColor(Color.parseColor("#FFCCCCCC"))
            }else {
                transView?.visibility = View.INVISIBLE
                transBtn?.setBackgroundColor(Color.parseColor("#FFFFFFFF"))
            }
        }
    }

    /**
     * The callback ignores its four Int arguments. Each call replaces balloon with a new builder
     * bound to this activity's lifecycle.
     */
    fun setupPlayToolTip() {
        dlc = findViewById<DrawTransCanvas>(R.id.dlc)?.apply {
            callback = { _: Int, _: Int, _: Int, _: Int ->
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
                    .setLifecycleOwner(this@VideoAudioActivity)
            }
        }
    }

    //for video
    fun fetchVideo() {
        // Builds the storage path from the bucket path, the uid and the post's filename, then asks
        // for a download URL. The URI set on success makes the VideoView prepare.
        MyApp.post?.let { post ->
            FirestoreRepository().getStorageDB()?.let { s ->
                (AppDefine.bucketPath+"/"+String.format(AppDefine.storePathMP4, MyApp.uid, post.filename)).let { gsReference ->
                    ELog("[start] load video $gsReference")
                    s.getReferenceFromUrl(gsReference)?.let {
                        it.downloadUrl.addOnSuccessListener { uri ->
                            ELog("[success] load video $gsReference : $uri")
                            findViewById<VideoView>(R.id.videoView).setVideoURI(uri)
                        }.addOnFailureListener {
                            ELog("[failure] load video $gsReference")
                        }
                    }
                    // Registered at once, before the URL arrives. Preparing sets videoState,
                    // rewinds to 0 and sizes the seek bar to the duration in milliseconds.
                    findViewById<VideoView>(R.id.videoView).setOnPreparedListener {
                        videoState = true
                        displayTranslateLabel()
                        findViewById<VideoView>(R.id.videoView).seekTo(0)
                        findViewById<TextView>(R.id.totalDurationLabel).text = it.duration.millsToMin()
                        findViewById<SeekBar>(R.id.seekBar).max = findViewById<VideoView>(R.id.videoView).duration
                        changePauseButton()
                    }
                    // On completion this stops the polling and pins the bar and the current label
                    // to the end.
                    findViewById<VideoView>(R.id.videoView).setOnCompletionListener {
                        findViewById<VideoView>(R.id.videoView).resume()
                        uiHandler.removeCallbacks(progressRunnable)
                        findViewById<TextView>(R.id.currentDurationLabel).text = findViewById<TextView>(R.id.totalDurationLabel).text
                        findViewById<SeekBar>(R.id.seekBar).progress = findViewById<SeekBar>(R.id.seekBar).max
                        changePauseButton()
                    }

                    findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object :
                        SeekBar.OnSeekBarChangeListener {
                        // Whether the video played when the drag began, so that it plays on once
                        // released.
                        var wasPlaying = false

                        // Turns seek-bar milliseconds into seconds and back. For example, progress
                        // 12345 gives targetTime 12.345 for syncSeekBar and mediaProgress 12345
                        // for syncSrt. Only a user drag seeks the video; changes from the poller
                        // just refresh the display.
                        override fun onProgressChanged(seek: SeekBar?, progress: Int, fromUser: Boolean) {
                            var targetTime: Float = (seek?.progress?:1)/1000f
                            var mediaProgress = (targetTime*1000).toInt()
                            if(fromUser){
                                findViewById<VideoView>(R.id.videoView).seekTo(mediaProgress)
                            }
                            findViewById<TextView>(R.id.currentDurationLabel).text = findViewById<VideoView>(R.id.videoView).currentPosition.millsToMin()
                            findViewById<TextView>(R.id.totalDurationLabel).text = findViewById<VideoView>(R.id.videoView).duration.millsToMin()
                            syncSeekBar(targetTime )
                            syncSrt(mediaProgress )
                        }

                        // Pauses and stops the poller during a drag, so the poller does not
                        // overwrite the bar the user is moving.
                        override fun onStartTrackingTouch(seek: SeekBar?) {
                            wasPlaying = findViewById<VideoView>(R.id.videoView).isPlaying
                            findViewById<VideoView>(R.id.videoView).pause()
                            uiHandler.removeCallbacks(progressRunnable)
                        }

                        // Seeks to the final bar position and resumes only if the video was
                        // playing before the drag. Polling restarts in both cases.
                        override fun onStopTrackingTouch(seek: SeekBar?) {
                            uiHandler.removeCallbacks(progressRunnable)
                            var progress = seek?.progress?:0
                            findViewById<VideoView>(R.id.videoView).seekTo(progress)
                            if(wasPlaying) {
                                findViewById<VideoView>(R.id.videoView).start()
                            }
                            uiHandler.postDelayed(progressRunnable , 10)
                        }
                    })
                }

            }
        }
    }

    /**
     * Takes the first subtitle whose range holds the position, excluding both ends, so no subtitle
     * shows at exactly its begin time. The test needs Timestamp.compareTo to return exactly 1 or
     * -1.
     */
    fun syncSrt(videoProgress: Int ) {
        val progress = Timestamp.fromMilliseconds(videoProgress);
        // only subtitles strictly between begin and end
        var sub = subtitles.filter { progress.compareTo(it.begin) == 1 && progress.compareTo(it.end) == -1 }

        // When ranges overlap, the earliest one in the list wins. Its translation is shown if
        // there is one, otherwise its original text.
        if(sub.size>0) {
            subtitle = sub?.get(0)
            var text = sub?.get(0)?.text
            var trans = transMap.get(text)?:text
            this@VideoAudioActivity.findViewById<TextView>(R.id.subtitleListView).text = trans
        }else {
            subtitle = null
            this@VideoAudioActivity.findViewById<TextView>(R.id.subtitleListView).text = ""
        }
    }

    /**
     * targetTime is in seconds and is compared inclusively with segmentStart and segmentEnd.
     * nowDisplayList is rebuilt from scratch on every call, and casting a tag that is not an Int
     * throws.
     */
    fun syncSeekBar(targetTime: Float ) {
        CLog("seek: ${targetTime}")
        nowDisplayList.clear()
        viewList.forEach { v ->
            val entity = v.entity
            if(entity != null && entity.segmentStart <= targetTime && entity.segmentEnd >= targetTime) {
                v.visibility = View.VISIBLE
                (v.tag as Int).let { i:Int ->
                    nowDisplayList.put(i, v)
                }
            }else {
                v.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Runs two independent downloads, each capped at 10*1024*1024 = 10,485,760 bytes. They may
     * finish in either order; each one calls displayTranslateLabel.
     */
    fun fetchData() {
        MyApp.post?.let { post ->
            val uid = MyApp.uid
            FirestoreRepository().getStorageDB()?.let { s ->
                (AppDefine.bucketPath+"/"+String.format(AppDefine.storePathVoice, uid, post.filename)).let { gsReference ->
                    ELog("[start] load detect $gsReference")
                    s.getReferenceFromUrl(gsReference)?.let {
                        it.getBytes(10L*1024 * 1024).addOnSuccessListener { bytes:ByteArray ->
                            val str = String(bytes)
                            try {
                                // SrtParser takes a File, so the bytes are first written to a
                                // fixed cache file that each load overwrites.
                                val tempFile = File(this@VideoAudioActivity?.applicationContext?.cacheDir,
                                    AppDefine.tmpSrtPath
                                )
                                tempFile.writeBytes(bytes)
                                SrtParser().parse(tempFile).subtitles.let {
                                    subtitles = it.toMutableList()
                                    ELog(it.toString())
                                }
                                // Set only after parsing succeeds; any JSON parse failure leaves
                                // detectState false and the spinner showing.
                                detectState = true
                                displayTranslateLabel()
                            }catch(e: JsonParseException) {
                                ELog("[srt json]json: $str\n${e.toString()}")
                            }
                        }.addOnFailureListener{
                            ELog("[srt json]failure: ${it.toString()}")
                        }
                    }
                }
                (AppDefine.bucketPath+"/"+String.format(AppDefine.storePathVoiceTrans, uid, post.filename)).let { gsReference ->
                    ELog("[start] load trans $gsReference")
                    s.getReferenceFromUrl(gsReference)?.let {
                        it.getBytes(10L*1024 * 1024).addOnSuccessListener { bytes:ByteArray ->
                            val str = String(bytes)
                            try {
                                // Gson fills transMap with base to trans pairs; when a base
                                // appears more than once, the last pair wins. An empty list leaves
                                // transState false, so the spinner stays.
                                Gson().fromJson<List<TransEntity>>(str, object:TypeToken<List<TransEntity>>(){}.type).let {
                                    if(it.size>0) {
                                        it.forEach {
                                            transMap.put(it.base, it.trans)
                                        }
                                        transState = true
                                    }
                                }
                                displayTranslateLabel()
                            }catch(e: JsonParseException) {
                                ELog("[trans json]json: $str\n${e.toString()}")
                            }
                        }.addOnFailureListener{
                            ELog("[trans json]failure: ${it.toString()}")
                        }
                    }
                }
            }
        }
    }

    /**
     * Safe to call any number of times from any of the loaders. The spinner is hidden on the first
     * call where all flags hold, and never again because firstLoaded is cleared.
     */
    fun displayTranslateLabel() {
        CLog("redraw: [transState:${transState}] [detectState:${detectState}] [screenState:${screenState}] [firstLoaded:${firstLoaded}]")
        if(transState && detectState && screenState&& videoState && firstLoaded) {
            firstLoaded = false
            findViewById<ProgressBar>(R.id.nowLoading).visibility = View.GONE
        }
    }

    /**
     * Any focus change, gain or loss, sets screenState. A re-check is needed only while the
     * spinner may still be showing.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        screenState = true
        if(firstLoaded) {
            displayTranslateLabel()
        }
    }
}
