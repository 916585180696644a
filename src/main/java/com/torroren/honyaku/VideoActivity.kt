/*
 * Plays the current post's stored video and overlays tappable text labels placed from detection
 * data, showing a translation for each label when one exists. onCreate wires the buttons and
 * starts three independent async loads: the video URL, the detection JSON and the translation
 * JSON. Each completion, and the first window focus, sets a flag and calls displayTranslateLabel,
 * which builds the labels once all flags are set. A 10 ms handler loop copies the playback
 * position into the seek bar, whose listener shows only the labels whose segment covers that time.
 * Dragging a rectangle on the dlc overlay selects the visible labels inside it and offers a Google
 * Translate link for their text.
 */
package com.torroren.honyaku

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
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
import com.torroren.honyaku.util.CLog
import com.torroren.honyaku.util.ELog
import com.torroren.honyaku.util.TextLabel
import com.torroren.honyaku.util.bgc
import com.torroren.honyaku.util.millsToMin
import com.torroren.honyaku.util.openUrl
import com.torroren.honyaku.util.rstr
import com.torroren.honyaku.util.toast

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VideoActivity : AppCompatActivity() {

    // loaded from storage
    var contents:List<ItemEntity> = listOf()
    /**
     * Maps each original text to its translation; filled from the trans JSON, where a later
     * duplicate base text overwrites an earlier one.
     */
    var transMap:MutableMap<String,String> = mutableMapOf()

    // set draw data
    var viewList:MutableList<TextLabel> = mutableListOf()
    /**
     * Replaced on every finished drag in setupPlayToolTip, so the click listener and show call in
     * addSelectRange always act on the newest builder.
     */
    var balloon:Balloon.Builder? = null

    private var dlc:DrawTransCanvas? = null
    private var playBtn:Button? = null

    private var transBtn:Button? = null
    private var transView:View? = null
    /**
     * Each of these four flags is set by one async source and never cleared; firstLoaded turns
     * false after the first full draw so labels are never added twice.
     */
    var transState = false
    var detectState = false
    var videoState = false
    var screenState = false
    var firstLoaded = true

    /**
     * Drives progressRunnable on the main thread, so the runnable may touch views directly.
     */
    val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Playback position in ms saved by onStop; -1 means there is nothing to restore, and onResume
     * treats 0 the same way.
     */
    private var lastProgress = -1

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)

        // Without a current post nothing is wired or loaded, so the screen stays empty and the
        // flags stay false.
        if(MyApp.post != null) {

            findViewById<AppCompatButton>(R.id.button_close).setOnClickListener {
                finish()
            }
            findViewById<AppCompatButton>(R.id.button_setting).setOnClickListener {
                settingPopup()
            }
            changePlayButton()
            fetchVideo()
            fetchData()
            drawPlayBtn()
            drawTransBtn()
            drawSelectBtn()
        }
    }

    /**
     * Creates one hidden TextLabel per detected item, sized from TextLabel.makeRect against the
     * video view's current pixel size, and adds it to translateView and viewList. The view must
     * already be laid out, which displayTranslateLabel ensures through screenState. Tags run 1, 2,
     * 3 in content order and are the keys later used by nowDisplayList and transTextPopup.
     */
    fun drawView() {
        CLog("[draw] translate")

        // VideoViewのサイズを取得
        val videoView = findViewById<VideoView>(R.id.videoView)
        ELog("[alv][w]"+videoView.width)
        ELog("[alv][h]"+videoView.height)
        var key = 0
        CLog("[trans-contents] ${contents.size}")
        contents.forEach { item ->
            key++
            val rect = TextLabel.makeRect(item, videoView.width.toFloat(), videoView.height.toFloat(),0f)
            val tl = TextLabel(this)
            tl.tag = key
            tl.bgc(R.color.yellowBackground)
            tl.x = rect.left.toFloat()
            tl.y = rect.top.toFloat()
            tl.width = rect.right
            tl.height = rect.bottom
            // A label with no translation shows its original text, while its trans field is left
            // empty.
            val normal = (transMap[item.text] ?: item.text)
            tl.text = normal
            tl.entity = item
            // Stays hidden until syncSeekBar finds its segment covers the current time.
            tl.visibility = View.INVISIBLE
            tl.trans = transMap[item.text] ?: ""
            tl.callback = { text,trans,tag ->
                transTextPopup(text,trans,tag)
            }
            viewList.add(tl)

            val translateLayout = findViewById<RelativeLayout>(R.id.translateView)
            translateLayout.addView(tl)
        }
    }

    private fun changePlayButton() {
        playBtn?.setBackgroundColor(Color.WHITE)
        playBtn?.text = "play"
    }
    private fun changePauseButton() {
        playBtn?.setBackgroundColor(Color.LTGRAY)
        playBtn?.text = "pause"
    }

    override fun onResume() {
        super.onResume()
        // Restarts from the position saved in onStop, clearing any old loop before posting so only
        // one progress loop runs.
        if (lastProgress > 0) {
            findViewById<VideoView>(R.id.videoView).seekTo(lastProgress)
            findViewById<VideoView>(R.id.videoView).start()
            uiHandler.removeCallbacks(progressRunnable)
            uiHandler.postDelayed(progressRunnable, 10)
            lastProgress = -1
        }
    }

    // 0.01秒毎に処理を実行するUIループ
    private var progressRunnable = object : Runnable {
        // Reposts itself every 10 ms whether or not the video plays; only removeCallbacks stops
        // it, so every start path removes it first to avoid doubled loops.
        override fun run() {
            runOnUiThread {

                findViewById<VideoView>(R.id.videoView)?.let {
                    if (it.isPlaying) {
                        // Setting progress here fires onProgressChanged with fromUser false, which
                        // refreshes the time labels and visible labels without seeking the video.
                        findViewById<SeekBar>(R.id.seekBar).max = this@VideoActivity.findViewById<VideoView>(R.id.videoView).duration
                        findViewById<SeekBar>(R.id.seekBar).progress = findViewById<VideoView>(R.id.videoView).currentPosition
                    }
                }
            }
            uiHandler.postDelayed(this, 10) // 0.01秒後に再度実行
        }
    }

    override fun onStop() {
        super.onStop()
        // The position is saved only when the video was playing, so a paused video is not
        // restarted by onResume.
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

    @SuppressLint("UseCompatLoadingForDrawables")
    fun drawPlayBtn() {
        playBtn = findViewById<Button>(R.id.button_play)
        if (playBtn != null) {

            playBtn?.setOnClickListener {
                // Toggles playback; on resume it seeks to the seek bar's current progress, so a
                // drag made while paused takes effect, then restarts the progress loop.
                if (this@VideoActivity.findViewById<VideoView>(R.id.videoView).isPlaying) {
                    this@VideoActivity.findViewById<VideoView>(R.id.videoView).pause()
                    changePauseButton()
                } else {
                    this@VideoActivity.findViewById<VideoView>(R.id.videoView).start()
                    changePlayButton()
                    uiHandler.removeCallbacks(progressRunnable)
                    val progress = findViewById<SeekBar>(R.id.seekBar)?.progress ?: (1 / (findViewById<SeekBar>(R.id.seekBar)?.max ?: 1000))
                    this@VideoActivity.findViewById<VideoView>(R.id.videoView).seekTo(progress)
                    uiHandler.postDelayed(progressRunnable, 10)
                }
            }
        }
    }

    /**
     * Ignores taps from labels that are not among the currently shown ones or are hidden, then
     * shows the original and translated text in editable fields of a bottom sheet.
     */
    fun transTextPopup(text:String,trans:String,tag:Int) {
        val tl = nowDisplayList[tag] ?: return
        if (tl.visibility != VISIBLE) return
        ELog("[text] $text => $trans")
        val view = layoutInflater.inflate(R.layout.bottom_sheet_dialog, null)
        view.findViewById<EditText>(R.id.transText).setText(trans)
        view.findViewById<EditText>(R.id.baseText).setText(text)

        val bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()
    }

    /**
     * Offers rename and delete for the current post; returns silently when there is none.
     */
    fun settingPopup() {
        CLog("setting-popup")
        val post = MyApp.post ?: return
        CLog("setting-popup2")

        val view = layoutInflater.inflate(R.layout.setting_bottom_sheet_dialog, null)
        val bottomSheetDialog = BottomSheetDialog(this)

        view.findViewById<AppCompatButton>(R.id.renameBtn).setOnClickListener {
            changeNameAction(post)
        }
        view.findViewById<AppCompatButton>(R.id.deleteBtn).setOnClickListener {
            deleteAction(post)
        }
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()
    }

    /**
     * Prefills the current name (empty when null) and on OK passes the edited text to renamePost;
     * the toast is shown as soon as that call returns.
     */
    fun changeNameAction(postEntity:PostEntity) {
        CLog("change name: ${postEntity.name}")
        val myedit = EditText(this)
        myedit.setText(postEntity.name ?: "")

        //AlertDialog.Builderのインスタンス生成
        val builder = AlertDialog.Builder(this)
        //ダイアログの設定
        builder.setTitle(rstr(R.string.enterTitle))
        //setViewにてビューを設定します。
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
     * Deletes the post and closes the screen right away, since the video being shown belongs to
     * that post.
     */
    fun deleteAction(postEntity:PostEntity) {
        FirestoreRepository().deletePost(postEntity)
        CLog("delete: ${postEntity.name}")
        applicationContext?.let {
            toast(it, rstr(R.string.deleted))
        }
        finish()
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    fun drawTransBtn() {
        transBtn = findViewById<Button>(R.id.button_trans)
        transView = findViewById<View>(R.id.overlay)

        // Any state other than INVISIBLE, GONE included, switches the overlay to INVISIBLE; the
        // button's grey background marks the overlay as shown.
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

    @SuppressLint("UseCompatLoadingForDrawables")
    fun drawSelectBtn() {

        setupPlayToolTip()
        findViewById<Button>(R.id.button_select).apply {
            this.setOnClickListener {
                // Same toggle as the trans button, applied to the drag-selection layer.
                if (dlc?.visibility == View.INVISIBLE) {
                    dlc?.visibility = View.VISIBLE
                    setBackgroundColor(Color.LTGRAY)
                } else {
                    dlc?.visibility = View.INVISIBLE
                    setBackgroundColor(Color.WHITE)
                }
            }
        }
    }

    /**
     * Registers the drag callback on dlc: each finished drag builds a new tooltip builder and then
     * tests the dragged rectangle against the shown labels.
     */
    fun setupPlayToolTip() {
        dlc = findViewById(R.id.dlc)
        dlc?.apply {
            callback = { mStartX, mStartY, mEndX, mEndY ->
                Balloon.Builder(baseContext).apply {
                    setArrowSize(12)
                    setTextSize(15f)
                    setArrowOrientation(ArrowOrientation.TOP)
                    setTextColorResource(R.color.white)
                    setWidthRatio(0.5f)
                    setHeight(55)
                    setArrowPosition(0.5f)
                    setCornerRadius(4f)
                    setText(rstr(R.string.dragRange))
                    setBackgroundColorResource(R.color.tooltipColor)
                    setBalloonAnimation(BalloonAnimation.FADE)
                    setLifecycleOwner(this@VideoActivity)
                }.also {
                    balloon = it
                }
                addSelectRange(mStartX, mStartY, mEndX, mEndY)
            }
        }
    }

    /**
     * Resolves the video's download URL from the bucket path built from the user id and the post's
     * filename; setting that URI on the VideoView leads to the prepared listener below.
     */
    fun fetchVideo() {
        val post = MyApp.post ?: return

        // load video
        val storage = FirestoreRepository().getStorageDB()
        val bucketBasePath = AppDefine.bucketPath
        val filePath = String.format(AppDefine.storePathMP4, MyApp.uid, post.filename)
        val bucketPath = "${bucketBasePath}/${filePath}"
        ELog("[start] load video $bucketPath")

        val videoRef = storage.getReferenceFromUrl(bucketPath)
        videoRef.downloadUrl.addOnSuccessListener { uri ->
            ELog("[success] load video $bucketPath : $uri")
            findViewById<VideoView>(R.id.videoView).setVideoURI(uri)
        }.addOnFailureListener {
            ELog("[failure] load video $bucketPath")
        }
        // Marks the video as ready, rewinds to 0 and sizes the seek bar to the duration in ms, so
        // progress and position share one unit.
        findViewById<VideoView>(R.id.videoView).setOnPreparedListener { mp ->
            this.videoState = true
            displayTranslateLabel() // re draw

            findViewById<VideoView>(R.id.videoView).seekTo(0)
            findViewById<TextView>(R.id.totalDurationLabel).text = millsToMin(mp.duration)
            findViewById<SeekBar>(R.id.seekBar).max = findViewById<VideoView>(R.id.videoView).duration
            changePauseButton()
        }
        // resume() reopens the video, so the prepared listener runs again and rewinds it; the bar
        // is pinned at max, which calls syncSeekBar with the end time.
        findViewById<VideoView>(R.id.videoView).setOnCompletionListener {
            findViewById<VideoView>(R.id.videoView).resume()
            uiHandler.removeCallbacks(progressRunnable)
            findViewById<TextView>(R.id.currentDurationLabel).text = findViewById<TextView>(R.id.totalDurationLabel).text
            findViewById<SeekBar>(R.id.seekBar).progress = findViewById<SeekBar>(R.id.seekBar).max
            changePauseButton()
        }

        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            // Whether the video played when the drag began, so that it plays on once released.
            var wasPlaying = false

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Converts ms to seconds for syncSeekBar, e.g. progress 12500 gives target 12.5;
                // only user drags seek, to target * 1000 = 12500 ms.
                val target = (seekBar?.progress ?: 1) / 1000f
                if (fromUser)
                    findViewById<VideoView>(R.id.videoView).seekTo((target * 1000).toInt())
                findViewById<TextView>(R.id.currentDurationLabel).text = millsToMin(findViewById<VideoView>(R.id.videoView).currentPosition)
                findViewById<TextView>(R.id.totalDurationLabel).text = millsToMin(findViewById<VideoView>(R.id.videoView).duration)
                syncSeekBar(target)
            }

            // Pauses and stops the loop so its progress writes don't fight the finger during a
            // drag.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                wasPlaying = findViewById<VideoView>(R.id.videoView).isPlaying
                findViewById<VideoView>(R.id.videoView).pause()
                uiHandler.removeCallbacks(progressRunnable)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                uiHandler.removeCallbacks(progressRunnable)
                // Seeks to the released position and resumes only if playback was running when the
                // drag began.
                findViewById<VideoView>(R.id.videoView).seekTo(seekBar?.progress ?: 0)
                if (wasPlaying) findViewById<VideoView>(R.id.videoView).start()
                uiHandler.postDelayed(progressRunnable, 10)
            }
        })
    }

    /**
     * Labels currently shown, keyed by their tag; rebuilt on every seek bar change and read by tap
     * and selection handling.
     */
    var nowDisplayList:MutableMap<Int,TextLabel> = mutableMapOf()
    fun syncSeekBar(targetTime:Float) {
        CLog("seek: $targetTime")
        nowDisplayList.clear()
        viewList.forEach {
            val item = it.entity
            // Bounds are inclusive, in seconds: a label spanning 12.0 to 13.0 is visible at 12.0,
            // 12.5 and 13.0; labels without an entity are always hidden.
            if (item != null && item.segmentStart <= targetTime && item.segmentEnd >= targetTime) {
                it.visibility = VISIBLE
                nowDisplayList.put(it.tag as Int, it)
            } else {
                it.visibility = INVISIBLE
            }
        }
    }

    /**
     * Downloads the detection and translation JSON independently; getBytes fails for objects above
     * the 10 MiB limit, and failures or parse errors are only logged.
     */
    fun fetchData() {
        val post = MyApp.post ?: return
        val uid = MyApp.uid

        // load detect
        val storageDetect = FirestoreRepository().getStorageDB()
        val bucketUriDetect = AppDefine.bucketPath
        val fileNameDetect = String.format(AppDefine.storePathDetect, uid, post.filename)
        val pathDetect = "${bucketUriDetect}/${fileNameDetect}"
        ELog("[start] load detect $pathDetect")

        val refDetect = storageDetect.getReferenceFromUrl(pathDetect)
        refDetect.getBytes(10 * 1024 * 1024L).addOnSuccessListener {
            // Bytes are decoded with the platform default charset, which on Android is UTF-8.
            val jsonString = String(it)
            try {
                val type = object : TypeToken<List<ItemEntity>>() {}.type
                val list = Gson().fromJson<List<ItemEntity>>(jsonString, type) ?: listOf()
                // An empty or null detection list leaves detectState false, so labels are never
                // drawn for this post.
                if (list.isNotEmpty()) {
                    this.detectState = true
                    this.contents = list
                    ELog("[aaaa] ${list.first()}")
                    this.displayTranslateLabel() // re draw
                }
            } catch(e:JsonParseException) {
                ELog("[detect json]json: $jsonString\n$e")
            }
        }.addOnFailureListener {
            ELog("[detect json]failure: $it")
        }

        // load trans
        val storage = FirestoreRepository().getStorageDB()
        val bucketUri = AppDefine.bucketPath
        val fileName = String.format(AppDefine.storePathTrans, uid, post.filename)
        val path = "${bucketUri}/${fileName}"
        ELog("[start] load trans $path")

        val ref = storage.getReferenceFromUrl(path)
        ref.getBytes(10 * 1024 * 1024L).addOnSuccessListener {
            val jsonString = String(it)
            try {
                val type = object : TypeToken<List<TransEntity>>() {}.type
                val list = Gson().fromJson<List<TransEntity>>(jsonString, type) ?: listOf()
                // An empty translation list still triggers a redraw check, but transState stays
                // false, so nothing is drawn.
                if (list.isNotEmpty()) {
                    list.forEach {
                        transMap.put(it.base, it.trans)
                    }
                    this.transState = true
                }
                this.displayTranslateLabel() // re draw
            } catch(e:JsonParseException) {
                ELog("[trans json]json: $jsonString\n$e")
            }
        }.addOnFailureListener {
            ELog("[trans json]failure: $it")
        }
    }

    /**
     * Draws labels only on the first call where all four loads are done, hiding the loading
     * spinner; callers can arrive in any order.
     */
    fun displayTranslateLabel() {

        CLog("redraw: [transState:${transState}] [detectState:${detectState}] [screenState:${screenState}] [firstLoaded:${firstLoaded}]")
        if (transState && detectState && screenState && videoState && firstLoaded) {
            firstLoaded = false
            findViewById<ProgressBar>(R.id.nowLoading).visibility = View.GONE
            drawView()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Set on any focus change, gained or lost; by the first focus the layout is measured, so
        // drawView sees real view sizes.
        screenState = true
        if (firstLoaded)
            displayTranslateLabel() // re draw
    }

    /**
     * Selects shown labels that lie strictly inside the dragged rectangle. Drags narrower or
     * shorter than 30 px, or made up or left (negative size), are ignored. Label positions,
     * relative to their container, are shifted by dlc's offset to share the drag's coordinates.
     */
    fun addSelectRange(mStartX:Int, mStartY:Int,mEndX:Int,mEndY:Int) {
        dlc ?: return
        if (nowDisplayList.isEmpty()) return

        ELog("real select $mStartX => $mEndX || $mStartY => $mEndY")

        if (mEndX - mStartX < 30 || mEndY - mStartY < 30) return

        val targetViews = mutableListOf<TextLabel>()
        ELog("player ${dlc?.x} : ${dlc?.y}")
        nowDisplayList.forEach { _, label ->
            val x = (label.x + (dlc?.x ?: 0f)).toInt()
            val y = (label.y + (dlc?.y ?: 0f)).toInt()
            val width = x + label.width
            val height = y + label.height
            ELog("select ${mStartX} : ${mStartY} : ${mEndX} : ${mEndY}")
            ELog("x => ${mStartX} < $x")
            ELog("y => ${mStartY} < ${y}")
            ELog("width => ${width} < $mEndX")
            ELog("height => ${height} < ${mEndY}")
            // Strict containment: with the drag from (100,200) to (400,300), a label at (120,210)
            // sized 100x40 ends at (220,250) and is selected; one touching an edge is not.
            if (mStartX < x && mStartY < y && width < mEndX && height < mEndY) {
                targetViews.add(label)
                ELog("----------- ACTIVE ------------")
            } else {
                ELog("-----------------------")
            }
        }

        if (targetViews.isEmpty()) return

        // Texts are joined with a leading space each, e.g. " hello world".
        var str = ""
        targetViews.forEach { view ->
            val text = view.entity?.text ?: ""
            str += " $text"
        }
        // Selected labels flash green for 400 ms and then return to the normal background, on the
        // main thread, which alone may touch the views.
        targetViews.forEach { view ->
            view.bgc(R.color.green)
            GlobalScope.launch(Dispatchers.Main) {
                delay(400)
                view.bgc(R.color.yellowBackground)
            }
        }
        // URL-encoded so spaces become "+" and other characters are escaped before going into the
        // query string.
        val encodeStr = URLEncoder.encode(str, "utf-8");
        balloon?.setOnBalloonClickListener {
            val lang = MyApp.currentLang
            val url = "https://translate.google.co.jp/?hl=${lang}&op=translate&sl=auto&tl=${lang}&text=$encodeStr"
            this.openUrl(url)
        }
        // The balloon is anchored under the first selected label; tapping it opens the Google
        // Translate page in the app's current language.
        balloon?.build()?.showAlignBottom(targetViews.first(),0, 0)
        ELog("show balllon: $str")
    }
}
