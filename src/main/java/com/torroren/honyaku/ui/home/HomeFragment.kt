/*
 * Lets the user pick a video or image, prepares cached copies of it, and then uploads a
 * translation job to Firebase. onActivityResult resets the per-pick state (sourceUri, thumbUri,
 * audioUri, filename, selectType), saves a PNG thumbnail and, for videos, extracts a mono 16 kHz
 * FLAC track with FFmpeg. alertTranslate offers only the translation types that this state
 * supports; uploadTaskByType deducts points, writes a Firestore post document, and then uploads
 * image, video and audio one at a time through a shared callback before opening
 * UploadTaskActivity. The point label is kept current through a local broadcast receiver that is
 * registered when the view is created and unregistered when it is destroyed.
 */
package com.torroren.honyaku.ui.home

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.torroren.honyaku.MyApp
import com.torroren.honyaku.PointActivity
import com.torroren.honyaku.R
import com.torroren.honyaku.UploadTaskActivity
import com.torroren.honyaku.UserSetting
import com.torroren.honyaku.define.AppDefine
import com.torroren.honyaku.dialog.LangSelectDialogFragment
import com.torroren.honyaku.dialog.OnDialogClickListener
import com.torroren.honyaku.entity.PostEntity
import com.torroren.honyaku.helper.Alert
import com.torroren.honyaku.helper.FileUploadProgressDialog
import com.torroren.honyaku.util.CLog
import com.torroren.honyaku.util.DetectType
import com.torroren.honyaku.util.ELog
import com.torroren.honyaku.util.READ_REQUEST_CODE
import com.torroren.honyaku.util.SelectType
import com.torroren.honyaku.util.UploadStatusType
import com.torroren.honyaku.util.actionFileSearch
import com.torroren.honyaku.util.drawTransBtn
import com.torroren.honyaku.util.getDurationOrNull
import com.torroren.honyaku.util.getPoint
import com.torroren.honyaku.util.getRandomStringWithLength
import com.torroren.honyaku.util.humanReadableByteCountSI
import com.torroren.honyaku.util.rstr
import com.torroren.honyaku.util.toast

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Acts as the language dialog's OnDialogClickListener, so an audio-based translation resumes in
 * onDoneClick after a speech language is chosen.
 */
class HomeFragment : Fragment(), OnDialogClickListener {

    /**
     * Duration of the picked video as returned by getDurationOrNull; it stays 0 for images or when
     * no duration is available.
     */
    var durationTime = 0L
    /**
     * Kept so that setupPoint and the broadcast receiver can reach the point label outside
     * onCreateView.
     */
    private var mainView: View? = null

    /**
     * Set by onActivityResult from the picked file; thumbUri and audioUri point to cache files
     * that saveImage and extractAudio write.
     */
    var sourceUri: Uri? = null
    var thumbUri: Uri? = null
    var audioUri: Uri? = null
    /**
     * Chooses which options alertTranslate builds; it is video by default, so with nothing picked
     * that method reports that no video was selected.
     */
    var selectType = SelectType.video

    /**
     * A single dialog instance is reused for every upload; it is dismissed either on the first
     * failure or after the last task finishes.
     */
    val uploadDialog = FileUploadProgressDialog()

    /**
     * Holds the chosen audio-based type while the language dialog is open, because onDoneClick
     * receives no arguments.
     */
    var currentDetectType: DetectType = DetectType.video

    /**
     * Random 8-character id created for each pick; it is both the Firestore post id and the key in
     * every Storage object name, which ties one job's records together.
     */
    var filename = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_home, container, false)
        // Must be assigned before setupPoint, which looks up its views through mainView.
        mainView = root
        setupMainUI(root)
        setupPoint()
        return root
    }

    /**
     * Shows the test button and makes it toast a fixed string.
     */
    fun setTestBtn(root: View) {
        val testBtn = root.findViewById<TextView>(R.id.testBtn)
        testBtn.visibility = View.VISIBLE
        testBtn.setOnClickListener {
            context?.toast("test")
        }
    }

    /**
     * Preset setup home fragment components
     * @param root View
     */
    fun setupMainUI(root: View) {
        // The upload button starts the file picker, whose result arrives in onActivityResult under
        // READ_REQUEST_CODE.
        val uploadBtn = root.findViewById<TextView>(R.id.uploadBtn)
        uploadBtn.setOnClickListener { actionFileSearch() }

        val startBtn = root.findViewById<Button>(R.id.startBtn)
        startBtn.setOnClickListener { alertTranslate() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)

        if (resultCode != Activity.RESULT_OK) return

        // Handles only the picker's request; other results and cancellations fall through
        // untouched.
        if (requestCode == READ_REQUEST_CODE && resultData != null) {

            try {
                val uri = resultData.data ?: return
                // All state from the previous pick is cleared before the new file is processed, so
                // stale thumbnail or audio Uris cannot be uploaded with the new source.
                filename = getRandomStringWithLength(8)
                durationTime = 0L
                sourceUri = null
                thumbUri = null
                audioUri = null
                sourceUri = uri
                // The translate button stays disabled until one of the branches below fully
                // prepares the file.
                drawTransBtn(false)

                // The whole file is read into memory just to measure its size for the label.
                val bytes = context?.contentResolver
                    ?.openInputStream(uri)?.use { it.readBytes() }

                val size = if (bytes != null) humanReadableByteCountSI(bytes.size) else null
                view?.findViewById<TextView>(R.id.sizeText)?.text = "$size"

                val mime: String? = context?.contentResolver?.getType(uri)
                ELog("mime: ${mime}")
                ELog("duration: ${uri.getDurationOrNull()}")

                val forbiddenList = arrayOf(
                    "application/pdf",
                    "audio/mpeg"
                )
                // These types are rejected explicitly with the same message as any other type that
                // is neither video nor image.
                if (mime in forbiddenList) {
                    context?.toast(rstr(R.string.not_supported))
                    return
                }
                // A null mime turns into the string "null" here, which matches neither branch and
                // ends up as not supported.
                if ("$mime".contains("video/")) {
                    durationTime = uri.getDurationOrNull() ?: 0
                    extractAudio(uri)
                    // Grabs the frame at time 0 and releases the retriever, then saves that frame
                    // as the thumbnail PNG; if no frame comes back, thumbUri stays null and the
                    // later image upload reports failure.
                    MediaMetadataRetriever().run { setDataSource(requireContext(), uri); getFrameAtTime(0).also { release() } }?.let { saveImage(it) }
                    selectType = SelectType.video
                    drawTransBtn(true)
                }
                else if ("$mime".contains("image/")) {
                    // The decoded image becomes both the on-screen preview and the PNG that is
                    // uploaded as the post image.
                    val thumbnail = context?.contentResolver?.openInputStream(uri).use {
                        BitmapFactory.decodeStream(it)
                    }
                    view?.findViewById<ImageView>(R.id.videoImageView)
                        ?.setImageBitmap(thumbnail)
                    saveImage(thumbnail)
                    selectType = SelectType.image
                    drawTransBtn(true)
                } else {
                    context?.toast(rstr(R.string.not_supported))
                }
            }
            catch (e: Exception) {
                // Any exception from reading, extracting or decoding lands here, so state may be
                // left partly reset with the translate button still disabled.
                ELog("$e")
                context?.toast(rstr(R.string.error))
            }
        }
    }

    fun startTranslation() {
        // Called only after the post document and every queued file upload have succeeded.
        startActivity(Intent(context, UploadTaskActivity::class.java))
    }


    fun alertTranslate() {
        // items and itemsDetectType are filled in parallel, so the index the dialog reports maps
        // straight to a DetectType.
        val items = ArrayList<String>()
        val itemsDetectType = ArrayList<DetectType>()

        val cont = context ?: return
        val title = requireView()
            .findViewById<EditText>(R.id.titleTextField)
            .text
        // A non-empty title is required because runUploadBase stores it as the post name.
        if (title.isEmpty()) {
            Alert.Moment(cont, rstr(R.string.noTitle))
            return
        }
        when (selectType) {
            SelectType.image -> {
                val imageText = rstr(R.string.imageText)
                val point = rstr(R.string.pointText).format(getPoint(DetectType.image))
                items.add(imageText + point)
                itemsDetectType.add(DetectType.image)
            }
            SelectType.video -> {
                // Checking the duration confirms that sourceUri is a playable video before any
                // options are offered.
                val duration = sourceUri?.getDurationOrNull()
                if (duration == null) {
                    context?.toast(rstr(R.string.noSelectVideo))
                    return
                }
                val videoText = rstr(R.string.videoText)
                val point = rstr(R.string.pointText).format(getPoint(DetectType.video))
                items.add(videoText + point)
                itemsDetectType.add(DetectType.video)

                // The audio options appear only if extractAudio produced a file. Example: a video
                // with audio gives three items, and picking index 2 yields video_text_audio.
                if (audioUri != null) {
                    val videoAudio = rstr(R.string.videoAudio)
                    val point2 = rstr(R.string.pointText).format(getPoint(DetectType.video_audio))
                    items.add(videoAudio + point2)
                    itemsDetectType.add(DetectType.video_audio)

                    val videoTextAudio = rstr(R.string.videoTextAudio)
                    val point3 = rstr(R.string.pointText).format(getPoint(DetectType.video_text_audio))
                    items.add(videoTextAudio + point3)
                    itemsDetectType.add(DetectType.video_text_audio)
                }
            }
        }
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle(rstr(R.string.startTranslate))
            .setItems(items.toTypedArray()) { _, which ->
                val detectType = itemsDetectType[which]
                when (detectType) {
                    // Audio-based types need a speech language first, so the upload is deferred
                    // until onDoneClick; other types upload at once.
                    DetectType.video_audio, DetectType.video_text_audio -> {
                        currentDetectType = detectType
                        selectSpeechLanguage()
                    }
                    else -> uploadTaskByType(detectType)
                }
            }
        builder.show()
    }

    /**
     * Convert Uri to file
     * @param context Context
     * @param uri Uri
     * @return File
     */
    fun getFileFromURI(context: Context, uri: Uri):File{
        // Every call overwrites the same cache path, so only one copied source exists at a time.
        val newFile = File(context.cacheDir, AppDefine.tmpMP4Path)
        val cr = context.contentResolver
        val inputStream = cr.openInputStream(uri)
        newFile.setWritable(true, false)
        val outputStream: OutputStream = FileOutputStream(newFile)
        val buf = ByteArray(1024)
        var len: Int
        // Copies 1 KB at a time until read returns -1; a null stream from the resolver throws
        // here.
        while (inputStream!!.read(buf).also { len = it } > 0)
            outputStream.write(buf, 0, len)
        outputStream.close()
        inputStream.close()
        return newFile
    }

 /**
     * 動画ファイルから音声を抽出し, audioUriに保存する
     * @param movUrl: src file url
     */
    fun extractAudio(movUrl: Uri) {

        // Runs synchronously on the calling thread; audioUri is set only when FFmpeg succeeds,
        // which is what gates the audio options in alertTranslate.
        CLog("[start] extract video:audio: ${movUrl}")

        // 前回分の音声ファイルがあれば削除

        audioUri = null

        // FFmpeg is given a plain file path, so the content Uri is first copied into the cache.
        val src = getFileFromURI(requireContext(), movUrl).absolutePath.toString()

        val file = File(context?.cacheDir, AppDefine.tmpAudioPath)
        // The old output is deleted first so that an earlier result cannot be mistaken for this
        // run's output.
        file.delete() // 古い音声ファイルを削除

        // audio 保存先ファイル名
        val dstPath: String = file.getPath()

        // 引数で音声ファイルを指定する。
        CLog("video file name is $movUrl")

        // コマンドを実行
        var commands: String = "-i $src -vn -ar 16000 -ac 1 -acodec flac -f flac $dstPath"
        // -vn drops the video stream, -ar 16000 resamples to 16 kHz and -ac 1 mixes down to mono
        // before FLAC encoding.
        ELog(commands)
        // FFmpeg.execute blocks until the command ends and returns its code; getLastCommandOutput
        // holds the log used in the error branch.
        var rc = FFmpeg.execute(commands)
        var msg = FFmpeg.getLastCommandOutput()

        if (rc == Config.RETURN_CODE_SUCCESS) {
            CLog("audio:RETURN_CODE_SUCCESS")
            audioUri = Uri.fromFile(file)
        } else if (rc == Config.RETURN_CODE_CANCEL) {
            CLog("audio:RETURN_CODE_CANCEL")
        } else {
            CLog("audio:error: $msg")
            CLog(String.format("Command execution failed with rc=%d and the output below.", rc))
        }

        CLog("[end] extract video:audio")

        // 動画からサムネイル画像を抽出して表示する

        CLog("[start] extract video:thumb")

        val imageView = view?.findViewById<ImageView>(R.id.videoImageView)
        val context = context

        // The preview is skipped if the fragment has no context or view; the audio result above
        // does not depend on it.
        if (context != null && imageView != null) {
            Glide.with(context)
                .load(movUrl) // movUrl: video url
                .thumbnail(.1f)
                .listener(object: RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide handle the failure as usual.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Glide refuses a new load into the same target from its own callback.
                        imageView.post {
                            Glide.with(context)
                                .asBitmap()
                                .frame(0)
                                .load(movUrl) // movUrl: video url
                                .into(imageView)
                        }
                        // Returning true stops Glide from setting the drawable, so the bitmap of
                        // frame 0 loaded in the posted block is what stays on screen.
                        return true // callback を消費
                    }
                })
                .into(imageView)
        }
        CLog("[end] extract video:thumb")
    }

    /**
     * Writes the post document first; success counts as the first finished step in
     * uploadTaskByType's chain.
     */
    fun runUploadBase(detectType: DetectType, callback: (Boolean) -> Unit) {

        val firestore = FirebaseFirestore.getInstance()

        val title = requireView()
            .findViewById<EditText>(R.id.titleTextField)
            .text.toString()

        val now = Date()
        // The same point cost that getPointNgText deducts is stored under "time".
        val point = getPoint(detectType)

        val data = hashMapOf(
            "filename" to filename,
            "name" to title,
            "time" to point,
            "languageCode" to MyApp.currentSpeechLang,
            "type" to detectType.rawValue,
            "date" to SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(now)
        )

        // The shared post is set before the write is confirmed, so it exists even if the Firestore
        // call fails.
        MyApp.post = PostEntity(
            title,
            filename,
            null,
            true,
            now,
            point,
            detectType.rawValue
        )

        // The path is users/{uid}/posts/{filename}; set replaces any document already at that id.
        val doc = firestore
            .collection("users")
            .document(MyApp.uid)
            .collection("posts")
            .document(filename)

        doc
            .set(data)
            .addOnSuccessListener {
                callback.invoke(true)
            }
            .addOnFailureListener {
                callback.invoke(false)
            }
    }

    /**
     * Returns an empty string on success and deducts the points at once; otherwise it returns the
     * notice text and changes nothing. Example: 10 points and a cost of 3 stores 7, while a cost
     * of 12 returns notEnough.
     */
    fun getPointNgText(type: DetectType): String {
        val myPoint = UserSetting.getIntData(UserSetting.point, 0)
        val bookingPoint = getPoint(type)

        if (bookingPoint > myPoint) {
            return rstr(R.string.notEnough)
        }

        val nextPoint = myPoint - bookingPoint

        context?.let { UserSetting.updatePoint(it, nextPoint) }

        // The empty string is the success signal that uploadTaskByType checks.
        return "" // ok
    }

    /**
     * Start upload task
     * @param detectType DetectType
     */
    fun uploadTaskByType(detectType: DetectType) {

        val errMsg = getPointNgText(detectType)
        if (errMsg != "") {
            context?.let { ctx ->
                AlertDialog.Builder(ctx)
                    .setTitle(rstr(R.string.notice))
                    .setMessage(errMsg)
                    .setPositiveButton(rstr(R.string.ok)) { _, _ ->
                        startActivity(Intent(ctx, PointActivity::class.java))
                    }.show()
            }
            // When points are short, nothing is uploaded and the dialog's OK button opens
            // PointActivity.
            return
        }

        // ========= OK PROC ===========

        val runTasks = arrayListOf(
            UploadStatusType.image
        )
        // video_audio and video_text_audio queue the same uploads; the two differ only in the type
        // written to Firestore.
        if (detectType == DetectType.video) {
            runTasks.add(UploadStatusType.video)
        } else if (detectType == DetectType.video_audio) {
            runTasks.add(UploadStatusType.video)
            runTasks.add(UploadStatusType.audio)
        } else if (detectType == DetectType.video_text_audio) {
            runTasks.add(UploadStatusType.video)
            runTasks.add(UploadStatusType.audio)
        }
        // The extra 1 counts the Firestore write. Example: video_audio queues image, video and
        // audio, so maxCount is 4 and the status shows "0/4".
        val maxCount = runTasks.count() + 1

        // ========= UI updated ===========

        uploadDialog.setStatusText("0/$maxCount")
        uploadDialog.show(parentFragmentManager, "file-upload")

        // ========= Start tasks ===========

        var finished = 0
        // Declared lateinit because callback and runNextTask refer to each other.
        lateinit var runNextTask: () -> Unit
        // counts each finished upload and starts the next one in runTasks
        val callback: (Boolean) -> Unit = runBlock@{ isSuccess ->
            if (!isSuccess) {
                uploadDialog.dismiss()
                context?.toast(rstr(R.string.error))
                // On the first failure the chain stops: no further task runs and the dialog
                // closes.
                return@runBlock
            }
            finished += 1
            if (finished == maxCount) {
                uploadDialog.dismiss()
                startTranslation()
            } else {
                // Tasks run one after another, never in parallel, because each success starts the
                // next one.
                runNextTask()
            }
        }
        // finished already counts the Firestore write, so finished - 1 indexes runTasks. Example:
        // after the document write, finished is 1 and runTasks[0] is the image.
        runNextTask = {
            when (runTasks[finished - 1]) {
                UploadStatusType.image -> runUploadImage(callback)
                UploadStatusType.video -> runUploadVideo(callback)
                else -> runUploadAudio(callback)
            }
        }
        // The document write starts the chain, and every later step is driven by callback.
        runUploadBase(detectType, callback)
    }

    fun runUploadImage(callback: (Boolean) -> Unit) {
        val imageUri = thumbUri
        // A missing thumbnail counts as a failure so that the chain stops.
        if (imageUri == null) {
            callback.invoke(false)
            return
        }
        val storage = Firebase.storage(AppDefine.bucketPath)
        // The object name comes from the AppDefine pattern filled with the uid and filename, the
        // same pair used for the video and audio uploads.
        val imageName = AppDefine.storePathPng.format(MyApp.uid, filename)
        val uploadTask = storage.reference.child(imageName).putFile(imageUri)

        uploadTask
            .addOnFailureListener {
                ELog("❗️ image failed")
                callback.invoke(false)
            }.addOnSuccessListener { snapshot ->
                callback.invoke(true)
            }
    }

    fun runUploadVideo(callback: (Boolean) -> Unit) {
        val videoUri = sourceUri
        // Uploads the picked file through its original Uri, not the cache copy made for FFmpeg.
        if (videoUri == null) {
            callback.invoke(false)
            return
        }
        val storage = Firebase.storage(AppDefine.bucketPath)
        val videoName = AppDefine.storePathMP4.format(MyApp.uid, filename)
        val uploadTask = storage.reference.child(videoName).putFile(videoUri)
        uploadTask
            .addOnFailureListener {
                ELog("❗️ MP4 Upload Error")
                callback.invoke(false)
            }.addOnSuccessListener { task ->
                callback.invoke(true)
            }
    }

    fun runUploadAudio(callback: (Boolean) -> Unit) {
        val uri = audioUri
        // Reached only for audio types, which alertTranslate offers only when audioUri was set.
        if (uri == null) {
            callback.invoke(false)
            return
        }
        ELog("$uri")
        val storage = Firebase.storage(AppDefine.bucketPath)
        val audioName = AppDefine.storePathFlac.format(MyApp.uid, filename)
        val uploadTask = storage.reference.child(audioName).putFile(uri)

        uploadTask
            .addOnFailureListener {
                ELog("❗️ flac failed")
                callback.invoke(false)
            }
            .addOnSuccessListener { task ->
                callback.invoke(true)
            }
    }

    /**
     * Save file to tmpImagePath
     * @param thumb Bitmap
     */
    fun saveImage(thumb: Bitmap) {
        // Fixed cache path, so each pick replaces the previous thumbnail.
        val imageFile = File(context?.cacheDir, AppDefine.tmpImagePath)
        imageFile.delete() // 古い画像ファイルを削除
        saveAsPngImage(thumb, imageFile.path)
        // thumbUri is set even when writing fails, because the boolean from saveAsPngImage is not
        // checked.
        thumbUri = Uri.fromFile(imageFile)
    }

    /**
     * 画像データをPNGファイルとして指定フォルダに保存する
     *
     * @param bmp    : 保存する画像データ
     * @param strPath: 保存先のフルパス
     * @return true:success false:error
     */
    fun saveAsPngImage(bmp: Bitmap, strPath: String?): Boolean {
        try {
            val file = File(strPath)
            val strm = FileOutputStream(file)
            // PNG is lossless, so the quality argument of 100 does not affect the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, strm)
            strm.close()
            return true
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return false
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }

    override fun onDoneClick() {
        // Runs once a language is chosen in the dialog from selectSpeechLanguage, using the type
        // saved in currentDetectType.
        uploadTaskByType(currentDetectType)
    }

    fun selectSpeechLanguage() {
        val dialog = LangSelectDialogFragment()
        // Registers this fragment as the dialog's listener so that onDoneClick can resume the
        // upload.
        dialog.dialogClick = this
        dialog.show(parentFragmentManager, "lang-select")
    }

    fun setupPoint() {
        mainView?.findViewById<TextView>(R.id.pointLabel)?.let { pointLabel ->
            val point = UserSetting.getIntData(UserSetting.point, 0)
            pointLabel.text = "$point"
        }
        mainView
            ?.findViewById<LinearLayout>(R.id.navLeft)
            ?.let { el ->
                el.setOnClickListener {
                    val intent = Intent(context, PointActivity::class.java)
                    startActivity(intent)
                }
            }
        // Listens for the point-update action so the label refreshes when the balance changes
        // elsewhere in the app.
        val filter = IntentFilter(Alert.updatePoint)

        context?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(mMessageReceiver, filter)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // setupPoint registers again when the view is next created.
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(mMessageReceiver)
        }
    }

    /**
     * Re-reads the balance from UserSetting instead of from the intent, and does nothing once
     * mainView is null.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (intent.action == Alert.updatePoint) {
                val root = this@HomeFragment.mainView ?: return
                root.findViewById<TextView>(R.id.pointLabel)?.let { pointLabel ->
                    val point = UserSetting.getIntData(UserSetting.point, 0)
                    pointLabel.text = "$point"
                }
            }
        }
    }
}
