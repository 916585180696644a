/*
 * Shows one stored post's image and, once it and two JSON files are loaded, lays tappable yellow
 * labels over the text regions found in it, each showing the stored translation or else the
 * original text. onCreate starts independent Firebase Storage reads for the image URL, the
 * detection boxes and the translations, and the image URL then starts two Glide loads: one to show
 * the image and one to read its original pixel size. Each completion, and the first window focus,
 * sets its own flag and calls displayTranslateLabel, which draws the labels once and only when all
 * five flags are true. Two buttons toggle the label layer and a drag canvas; a drag over labels
 * flashes them and offers a balloon that opens the picked text in Google Translate. A settings
 * sheet renames or deletes the post through FirestoreRepository.
 */
package com.torroren.honyaku

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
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
import com.torroren.honyaku.util.openUrl
import com.torroren.honyaku.util.rstr
import com.torroren.honyaku.util.toast

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ImageActivity : AppCompatActivity() {
    /**
     * Drag canvas, looked up in setupPlayToolTip and null until then; every later use goes through
     * a null check.
     */
    private var dlc: DrawTransCanvas? = null
    private var transBtn: Button? = null
    private var transView: View? = null
    /**
     * Labels created by drawView, in contents order from the second item on; drawView then points
     * nowDisplayList at this same list object.
     */
    var viewList: MutableList<TextLabel> = mutableListOf()
    var nowDisplayList: MutableList<TextLabel> = mutableListOf()
    /**
     * Replaced on every drag by the canvas callback just before addSelectRange runs, so that
     * method sees a fresh builder each time.
     */
    var balloon: Balloon.Builder? = null
    /**
     * This flag and the four below are each set to true once and never cleared;
     * displayTranslateLabel draws only when all five are true.
     */
    var detectState = false
    var transState = false
    var imageState = false
    var imageSizeState = false
    var screenState = false
    var contents: List<ItemEntity> = mutableListOf()
    /**
     * Maps original text to translation; when two entries share an original, the later one wins.
     */
    var transMap: MutableMap<String, String> = mutableMapOf()
    /**
     * Original pixel size from loadImageSize; drawView divides by these, and imageSizeState keeps
     * it from running while they are still 0.
     */
    var imageWidth: Float = 0f
    var imageHeight: Float = 0f
    /**
     * Cleared when the labels are drawn, so later calls to displayTranslateLabel do nothing and
     * labels are never added twice.
     */
    var firstLoaded = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)
        // Without a post nothing loads and only a toast appears, leaving the empty layout open.
        val post = MyApp.post
        if (post != null) {
            CLog("[start] ${post.filename}")
            setupMainUI()
            // These calls only start async work whose results come back in any order, which is why
            // drawing waits on flags rather than following this sequence.
            fetchImage()
            fetchData()
            drawTransBtn()
            drawSelectBtn()
        } else {
            applicationContext?.let {
                toast(it, rstr(R.string.data_empty))
            }
        }
    }

    fun setupMainUI() {
        val setClose = findViewById<AppCompatButton>(R.id.button_close)
        setClose.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                finish()
            }
        })

        val setting = findViewById<AppCompatButton>(R.id.button_setting)
        setting.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                settingPopup()
            }
        })
    }

    fun drawView() {
        CLog("[draw] translate")
        val view = findViewById<ImageView>(R.id.imageView)
        // A failed image load opens the gate too, but leaves no drawable to place labels on.
        if (view.drawable == null) return
        val drawableWidth = view.drawable.intrinsicWidth.toFloat()
        val drawableHeight = view.drawable.intrinsicHeight.toFloat()
        var widthPercent = 1.0f
        var heightPercent = 1.0f
        // Horizontal centring offset plus scale from original pixels to the shown drawable: a
        // 1080-wide view with an 800-wide drawable gives margin 140, and imageWidth 1600 gives
        // widthPercent 0.5. No vertical offset is used.
        val margin = (view.width - view.drawable.intrinsicWidth) / 2
        widthPercent = drawableWidth / imageWidth
        heightPercent = drawableHeight / imageHeight
        CLog("[trans-draw-percent] ${imageWidth} ${imageHeight} || ${widthPercent} ${heightPercent}")
        var cnt = 0
        CLog("[trans-contents] ${contents.size}")
        contents.forEach { item ->
            cnt += 1
            if (cnt == 1) {
                return@forEach // 最初の要素はskip
            }
            val translateRect = TextLabel.makeRectByImage(
                item, widthPercent, heightPercent, margin
            )
            CLog("[${cnt}][trans-draw] ${translateRect.left} ${translateRect.top} ${translateRect.right} ${translateRect.bottom}")
            val translateView = TextLabel(this)
            // Tags count from 2, since the skipped first item used 1; transTextPopup finds the
            // label again by this tag.
            translateView.tag = cnt
            translateView.bgc(R.color.yellowBackground)
            translateView.x = translateRect.left.toFloat()
            translateView.y = translateRect.top.toFloat()
            // The rect's right and bottom are used as the label's width and height, not as edge
            // positions.
            translateView.width = translateRect.right
            translateView.height = translateRect.bottom
            // The label shows the translation when one exists and the original otherwise, while
            // trans below holds only a real translation or an empty string.
            val trans = transMap.get(item.text) ?: item.text
            translateView.setText(trans)
            translateView.entity = item
            translateView.visibility = View.VISIBLE
            val translation = transMap.get(item.text) ?: ""
            translateView.trans = translation
            // The tag passed back on a tap is what links it to a label in nowDisplayList.
            translateView.callback = {text, trans, cnt ->
                transTextPopup(text, trans, cnt)
            }
            viewList.add(translateView)
            val translateLayout = findViewById<RelativeLayout>(R.id.translateView)
            translateLayout.addView(translateView)
        }
        nowDisplayList = viewList
    }

    fun transTextPopup(text: String, trans: String, tag: Int) {
        // Taps on a label missing from the list or not itself visible open nothing.
        val view = nowDisplayList.firstOrNull { it.tag == tag } ?: return
        if (view.visibility != View.VISIBLE) {
            return
        }
        ELog("[text] ${text} => ${trans}")
        val sheetView = layoutInflater.inflate(R.layout.bottom_sheet_dialog, null)
        sheetView.findViewById<EditText>(R.id.transText).setText(trans)
        sheetView.findViewById<EditText>(R.id.baseText).setText(text)
        val dialogSimple= BottomSheetDialog(this@ImageActivity)
        dialogSimple.setContentView(sheetView)
        dialogSimple.show()
    }

    fun settingPopup() {
        CLog("setting-popup")
        // Both buttons act on the post captured here when the sheet opens.
        val post = MyApp.post ?: return
        CLog("setting-popup2")
        val view = layoutInflater.inflate(R.layout.setting_bottom_sheet_dialog, null)
        val dialogSimple= BottomSheetDialog(this@ImageActivity)
        view.findViewById<AppCompatButton>(R.id.renameBtn).setOnClickListener(object :
            View.OnClickListener{
            override fun onClick(clicked: View?) {
                changeNameAction(post)
            }
        })
        view.findViewById<AppCompatButton>(R.id.deleteBtn).setOnClickListener(object :
            View.OnClickListener{
            override fun onClick(clicked: View?) {
                deleteAction(post)
            }
        })
        dialogSimple.setContentView(view)
        dialogSimple.show()
    }

    fun changeNameAction(postEntity: PostEntity) {
        CLog("change name: ${postEntity.name}")
        val builder = AlertDialog.Builder(this)
        val myedit = EditText(this)
        // Starts from the current name, or empty when the name is null.
        myedit.setText(postEntity.name ?: "")
        builder.setTitle(rstr(R.string.enterTitle))
        builder.setView(myedit)
        builder.setPositiveButton(rstr(R.string.ok), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                if (postEntity != null) {
                    FirestoreRepository().renamePost(postEntity, myedit.text.toString())
                    applicationContext?.let {
                        toast(it, rstr(R.string.renamed))
                    }
                }
            }
        })
        builder.setNegativeButton(rstr(R.string.cancel), null)
        builder.show()
    }

    /**
     * Deletes, shows a toast, then closes this screen, whose post is gone.
     */
    fun deleteAction(postEntity: PostEntity) {
        FirestoreRepository().deletePost(postEntity)
        CLog("delete: ${postEntity.name}")
        applicationContext?.let {
            toast(it, rstr(R.string.deleted))
        }
        finish()
    }

    fun drawTransBtn() {
        transBtn = findViewById(R.id.button_trans)
        transView = findViewById(R.id.translateView)
        transBtn?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Any state other than INVISIBLE counts as shown, so the first tap on a visible
                // layer hides it; grey marks the shown state.
                if (transView?.visibility == View.INVISIBLE) {
                    transView?.setVisibility(View.VISIBLE)
                    transBtn?.setBackgroundColor(Color.LTGRAY)
                } else {
                    transView?.setVisibility(View.INVISIBLE)
                    transBtn?.setBackgroundColor(Color.WHITE)
                }
            }
        })
    }

    fun drawSelectBtn() {
        setupPlayToolTip()
        val selectBtn = findViewById<Button>(R.id.button_select)
        selectBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // When the canvas was not found, the test is false and the tap only turns the
                // button white.
                if (dlc?.visibility == View.INVISIBLE) {
                    dlc?.setVisibility(View.VISIBLE)
                    selectBtn.setBackgroundColor(Color.LTGRAY)
                } else {
                    dlc?.setVisibility(View.INVISIBLE)
                    selectBtn.setBackgroundColor(Color.WHITE)
                }
            }
        })
    }

    fun setupPlayToolTip() {
        dlc = findViewById(R.id.dlc)
        val canvas = dlc ?: return
        // Each drag reported by the canvas builds a new balloon builder tied to this activity's
        // lifecycle, then hands the rectangle to addSelectRange.
        canvas.callback = {sx, sy, ex, ey ->
            balloon = Balloon.Builder(baseContext).run {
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
                setLifecycleOwner(this@ImageActivity)
            }
            addSelectRange(sx, sy, ex, ey)
        }
    }

    fun loadImageSize(uri: String){
        // A second, bitmap-only load of the same URL; CustomTarget with no size asks for the
        // original size, so the bitmap's width and height are the source pixels the detection
        // boxes are measured in.
        Glide.with(applicationContext)
            .asBitmap()
            .load(uri)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    CLog("original: " + resource.width + " : " + resource.height)
                    imageWidth = resource.width.toFloat()
                    imageHeight = resource.height.toFloat()
                    imageSizeState = true
                    displayTranslateLabel()
                }
                // The bitmap is kept by nothing after its size is read, so there is nothing to
                // release here.
                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }

    fun fetchImage() {
        val post = MyApp.post ?: return
        val storage = FirestoreRepository().getStorageDB()
        val fullpath = AppDefine.bucketPath + "/" + String.format(AppDefine.storePathPng, MyApp.uid, post.filename)
        ELog("[start] load image ${fullpath}")
        val ref = storage.getReferenceFromUrl(fullpath)
        // If this URL lookup fails, only a log line follows: imageState stays false, the spinner
        // stays and no labels are drawn.
        ref.downloadUrl.addOnSuccessListener {uri->
            loadImageSize(uri.toString())
            ELog("[success] load image ${fullpath} : ${uri}")
            // The size load and the display load run in parallel; DiskCacheStrategy.ALL keeps both
            // source and decoded data on disk.
            Glide.with(applicationContext).load(uri).diskCacheStrategy(DiskCacheStrategy.ALL).listener(object : RequestListener<Drawable>{
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // A failed load still sets its flag so the gate can open; drawView then stops
                    // at the missing drawable.
                    imageState = true
                    displayTranslateLabel()
                    // Returning false lets Glide go on to put the error or the resource into the
                    // ImageView itself.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    imageState = true
                    // The ImageView gets the drawable only after this returns, and drawView reads it.
                    findViewById<ImageView>(R.id.imageView).post { displayTranslateLabel() }
                    return false
                }

            }).into(findViewById<ImageView>(R.id.imageView))
        }.addOnFailureListener {
            ELog("[failure] load image ${fullpath}")
        }
    }

    fun fetchData() {
        val post = MyApp.post ?: return
        val userid = MyApp.uid

        val storage = FirestoreRepository().getStorageDB()
        val detectfull = AppDefine.bucketPath + "/" + String.format(AppDefine.storePathDetect,  userid, post.filename)
        ELog("[start] load detect ${detectfull}")
        // 10 * 1024 * 1024 = 10485760 bytes; getBytes fails the task when the object is larger,
        // which lands in the failure listener.
        val max10mega: Long = (10 * 1024 * 1024).toLong()
        val ref = storage.getReferenceFromUrl(detectfull)
        // The detection and translation reads are independent tasks whose listeners run on the
        // main thread by default, so the flags and collections here are only touched there.
        ref.getBytes(max10mega).addOnSuccessListener { bytes ->
            val json = bytes.toString(Charsets.UTF_8)
            try {
                val data: List<ItemEntity> = Gson().fromJson(json, object : TypeToken<List<ItemEntity>>() {}.type)
                // An empty detection list leaves detectState false, so no labels are drawn for
                // this post.
                if (data.size > 0) {
                    detectState = true
                    contents = data
                    displayTranslateLabel()
                }
            } catch (e: JsonParseException) {
                // Malformed JSON is only logged and the flag stays false.
                ELog("[detect json]json: " + json + "\n" + e.toString())
            }
        }.addOnFailureListener {
            ELog("[detect json]failure: " + it.toString())
        }
        // trans
        val transfull = AppDefine.bucketPath + "/" + String.format(AppDefine.storePathTrans,  userid, post.filename)
        ELog("[start] load trans ${transfull}")
        val transRef = storage.getReferenceFromUrl(transfull)
        transRef.getBytes(max10mega).addOnSuccessListener { bytes ->
            val json = bytes.toString(Charsets.UTF_8)
            try {
                val data: List<TransEntity> = Gson().fromJson(json, object : TypeToken<List<TransEntity>>() {}.type)
                if (data.size > 0) {
                    data.forEach{item ->
                        transMap.set(item.base, item.trans)
                    }
                    transState = true
                }
                // Called even for an empty list, but transState then stays false, so the gate
                // stays shut.
                displayTranslateLabel()
            } catch (e: JsonParseException) {
                ELog("[trans json]json: " + json + "\n" + e.toString())
            }
        }.addOnFailureListener {
            ELog("[trans json]failure: " + it.toString())
        }
    }

    fun displayTranslateLabel() {
        CLog("redraw: [transState:$transState] [detectState:$detectState] [screenState:$screenState] [firstLoaded:$firstLoaded]")
        // Each loader calls this when done, so whichever condition arrives last opens the gate,
        // for example text first, window focus second, image size last. The spinner is hidden only
        // here.
        if (transState && detectState && screenState && imageState && imageSizeState && firstLoaded) {
            firstLoaded = false
            val load = findViewById<ProgressBar>(R.id.nowLoading)
            load.visibility = View.GONE
            drawView()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Set on any focus change, gained or lost; by first focus the layout has normally run, so
        // drawView reads a measured view width.
        screenState = true
        if (firstLoaded) {
            displayTranslateLabel()
        }
    }

    fun addSelectRange(mStartX: Int, mStartY: Int, mEndX: Int, mEndY: Int) {
        val actionTarget = dlc ?: return
        // Labels exist only after drawView, so drags before that do nothing.
        val nowDisplayList = nowDisplayList
        if (nowDisplayList.isEmpty()) {
            return
        }
        ELog("real select ${mStartX} => ${mEndX} || ${mStartY} => ${mEndY}")
        // The check expects a drag running right and down; a drag the other way gives negative
        // spans and is ignored as well.
        if (mEndX - mStartX < 30 || mEndY - mStartY < 30) { // 小さすぎる範囲は無視
            return
        }
        val targetArr = mutableListOf<TextLabel>()
        ELog("player ${actionTarget.x} : ${actionTarget.y}")
        nowDisplayList.forEach{ item ->
            val x1 = (item.x + actionTarget.x).toInt()
            val y1 = (item.y + actionTarget.y).toInt()
            val x2 = x1 + item.width
            val y2 = y1 + item.height
            // Only labels wholly inside the drag, with strict edges, are picked: a 50 by 20 label
            // at (100, 200) over a canvas at (0, 150) spans 100..150 and 350..370, so a drag from
            // (90, 340) to (160, 380) picks it.
            if (mStartX < x1 && mStartY < y1 && x2 < mEndX && y2 < mEndY) {
                targetArr.add(item)
            }
        }
        if (targetArr.isEmpty()) {
            return
        }
        var selectedText = ""
        targetArr.forEach(){item ->
            selectedText += " " + (item.entity?.text ?: "")
        }
        CLog("target text: ${selectedText}")
        targetArr.forEach(){
            it.bgc(R.color.green)
            // Picked labels flash green for 400 ms, then go back to the label colour on the main
            // thread, which alone may touch the view.
            GlobalScope.launch(Dispatchers.Main) {
                delay(400L)
                it.bgc(R.color.yellowBackground)
            }

        }
        // Form encoding turns spaces into plus signs, which the query string then carries.
        var encodedText = URLEncoder.encode(selectedText, "utf-8")
        if (balloon != null) {
            balloon?.setOnBalloonClickListener {
                val lang = MyApp.currentLang
                // The source language is auto-detected; the target and interface language are the
                // app's current language.
                var url = "https://translate.google.co.jp/?hl=${lang}&op=translate&sl=auto&tl=${lang}&text=${encodedText}"
                this.openUrl(url)
            }
        }
        // The balloon hangs under the first picked label in list order; when the builder is null,
        // these calls do nothing.
        balloon?.build()?.showAlignBottom(targetArr.first())
        ELog("show balllon: ${selectedText}")
    }
}
