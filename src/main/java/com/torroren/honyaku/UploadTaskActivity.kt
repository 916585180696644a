/*
 * Shows the progress of one uploaded post taken from MyApp.post: a four-step progress bar, a
 * Lottie animation, an estimated finish time and, once done, a link to the matching result screen.
 * onCreate reads the post, draws its current state, computes the estimate and then registers a
 * Firestore snapshot listener on users/<uid>/posts/<filename>. Each snapshot with data is rebuilt
 * into a PostEntity and passed to reloadStateView again. pastState is shared across those calls so
 * that a repeated status is not redrawn. The overflow menu renames or deletes the post through
 * FirestoreRepository, and onDestroy removes the listener and clears MyApp.post.
 */
package com.torroren.honyaku

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.kofigyan.stateprogressbar.StateProgressBar
import com.torroren.honyaku.define.AppDefine
import com.torroren.honyaku.entity.PostEntity
import com.torroren.honyaku.helper.FirestoreRepository
import com.torroren.honyaku.util.ELog
import com.torroren.honyaku.util.CLog
import com.torroren.honyaku.util.DetectType
import com.torroren.honyaku.util.StatusType
import com.torroren.honyaku.util.openUrl
import com.torroren.honyaku.util.rstr
import com.torroren.honyaku.util.toDate
import com.torroren.honyaku.util.toast
import java.text.SimpleDateFormat
import java.util.Calendar

class UploadTaskActivity : AppCompatActivity() {
    /**
     * The post handed over through MyApp.post in onCreate. Rename and delete use this object, not
     * the entities rebuilt by the snapshot listener.
     */
    var postEntity: PostEntity? = null
    lateinit var mAdView: AdView
    /**
     * Labels for the four progress steps, in step order, so index 0 pairs with StateNumber.ONE and
     * index 3 with FOUR.
     */
    private val descriptionData = arrayOf(
        rstr(R.string.progress_upload),
        rstr(R.string.progress_analyze),
        rstr(R.string.progress_translate),
        rstr(R.string.progress_complete)
    )

    /**
     * When MyApp.post is null, only the ad, the layout and the return button are set up: no state
     * is drawn, no listener is registered and the more button does nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_task)

        val adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adView).loadAd(adRequest)

        findViewById<ImageView>(R.id.returnButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // Run only once the post is known, so that reloadStateView draws the stored status before
        // any snapshot arrives.
        postEntity = MyApp.post
        postEntity?.also {
            reloadStateView(it)
            findViewById<TextView>(R.id.navText).text = it.name
            // Estimated completion offset in seconds from the upload date
            val estimatedSeconds = if (it.time > 0) {
                (it.time / 15 + 3) * 60
            } else {
                // A time of 0 or less falls back to a fixed 15 seconds. Otherwise integer division
                // applies, so a time of 45 gives (3 + 3) * 60 = 360 seconds and a time of 10 gives
                // (0 + 3) * 60 = 180.
                15
            }
            val calendar = Calendar.getInstance()
            calendar.time = it.date
            val simpleDateFormat = SimpleDateFormat("HH:mm")
            // The offset is added to the upload date, not to the current time, so the label is the
            // same on every visit. A success status later blanks it, and an error status replaces
            // it.
            calendar.add(Calendar.SECOND, estimatedSeconds)
            findViewById<TextView>(R.id.featureTime).text = simpleDateFormat.format(calendar.time)

            // Registered after the first draw, so a snapshot that arrives goes through the same
            // pastState check as the initial state.
            listenActiveStatus(it.filename)

            findViewById<ImageView>(R.id.moreButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    moreAction()
                }
            })
        }
    }

    /**
     * The status most recently drawn, or null before the first draw. An unknown status is stored
     * as analyzing, the same fallback reloadStateView uses.
     */
    var pastState: StatusType? = null;
    /**
     * The listener on the post's document, removed when the screen is destroyed.
     */
    private var statusListener: ListenerRegistration? = null
    /**
     * The registration is kept in statusListener so that onDestroy can stop callbacks after the
     * views are gone.
     */
    fun listenActiveStatus(filename: String) {
        val database = FirebaseFirestore.getInstance()
        val documentRef = database.document("users/${MyApp.uid}/posts/${filename}")
        statusListener = documentRef.addSnapshotListener(object: EventListener<DocumentSnapshot> {
            override fun onEvent(
                snapshot: DocumentSnapshot?,
                e: FirebaseFirestoreException?
            ) {
                // On a listener error the event is only logged, and the screen keeps showing the
                // last drawn state.
                if (e != null) {
                    ELog("[active status] Listen failed." + e.toString())
                    return
                }
                if (snapshot != null) {
                    val post = snapshot.data
                    if(post != null){
                        // Every field is read through toString before conversion. The file field
                        // is left null, since only the status, type and other fields drive the
                        // view.
                        val postEntity = PostEntity(
                            post["name"].toString(),
                            post["filename"].toString(),
                            null,
                            post["thumb"].toString().toBoolean(),
                            post["date"].toString().toDate(),
                            post["time"].toString().toInt(),
                            post["type"].toString(),
                            post["status"].toString()
                        )
                        // The rebuilt entity is drawn but not stored in postEntity. Rename and
                        // delete still act on the object taken from MyApp.post.
                        reloadStateView(postEntity)
                    }
                } else {
                    ELog("[active status] Current data: null")
                }
            }
        })
    }

    /**
     * Maps the post's status to a progress step and an animation. A branch returns early, before
     * the bar or pastState is touched, when the status group matches pastState, so repeated
     * snapshots do not restart the animation.
     */
    fun reloadStateView(postEntity: PostEntity) {
        val animationView = findViewById<LottieAnimationView>(R.id.animationView)
        val stateProgressBar = findViewById<StateProgressBar>(R.id.state_progress_bar)
        stateProgressBar.maxStateNumber = StateProgressBar.StateNumber.FOUR

        var currentState: StateProgressBar.StateNumber = StateProgressBar.StateNumber.ONE;
        // A status that StatusType cannot parse is drawn as analyzing, step TWO. A parsed value
        // outside the listed cases keeps step ONE with no animation change.
        when(StatusType(postEntity.status) ?: StatusType.analyzing){
            StatusType.success -> {
                if(pastState != null && pastState == StatusType.success){
                    return;
                }
                currentState = StateProgressBar.StateNumber.FOUR;
                animationView.setAnimationFromUrl("https://assets6.lottiefiles.com/packages/lf20_iReH0h.json");
                animationView.loop(false)
                findViewById<TextView>(R.id.completeTime).text = rstr(R.string.open_translation)
                findViewById<TextView>(R.id.featureTime).text = ""

                // The click handler captures this particular entity, so the result screen opens
                // with the data from the snapshot that reported success.
                findViewById<TextView>(R.id.completeTime).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        MyApp.post = postEntity
                        // An unparsable type opens the video screen. Other types open nothing.
                        when(DetectType(postEntity.type) ?: DetectType.video){
                            DetectType.image -> {
                                startActivity(Intent(getApplicationContext(), ImageActivity::class.java))
                            }
                            DetectType.video -> {
                                startActivity(Intent(getApplicationContext(), VideoActivity::class.java))
                            }
                            DetectType.video_audio -> {
                                startActivity(Intent(getApplicationContext(), VideoAudioActivity::class.java))
                            }
                            DetectType.video_text_audio -> {
                                startActivity(Intent(getApplicationContext(), VideoTextAudioActivity::class.java))
                            }
                            else -> {}
                        }
                    }
                })
            }
            StatusType.error, StatusType.failure -> {
                // Error and failure count as one group, so switching between them does not redraw.
                if(pastState != null && (pastState == StatusType.error || pastState == StatusType.failure)){
                    return;
                }
                currentState = StateProgressBar.StateNumber.FOUR;
                animationView.setAnimationFromUrl("https://assets6.lottiefiles.com/packages/lf20_qPaCJt.json");
                animationView.loop(false)
                findViewById<TextView>(R.id.completeTime).text = rstr(R.string.why)
                findViewById<TextView>(R.id.featureTime).text = rstr(R.string.error)

                // Clicking shows an explanation dialog. OK only closes it, while the other two
                // buttons open the Q&A and contact pages.
                findViewById<TextView>(R.id.completeTime).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        AlertDialog.Builder(this@UploadTaskActivity)
                            .setMessage(rstr(R.string.whyDetail))
                            .setPositiveButton(rstr(R.string.ok), object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                }
                            })
                            .setNegativeButton(rstr(R.string.more), object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    openUrl(this@UploadTaskActivity, AppDefine.qAUrl)
                                }
                            })
                            .setNeutralButton(rstr(R.string.contact), object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    openUrl(this@UploadTaskActivity, AppDefine.contactUrl)
                                }
                            })
                            .show()
                    }
                })
            }
            StatusType.translating -> {
                if(pastState != null && pastState == StatusType.translating){
                    return;
                }
                // Translating and analyzing loop their animations, while the final states play
                // theirs once.
                currentState = StateProgressBar.StateNumber.THREE;
                animationView.setAnimationFromUrl("https://assets4.lottiefiles.com/packages/lf20_ZAgPRG.json");
                animationView.loop(true)
            }
            StatusType.analyzing -> {
                if(pastState != null && pastState == StatusType.analyzing){
                    return;
                }
                currentState = StateProgressBar.StateNumber.TWO;
                animationView.setAnimationFromUrl("https://assets4.lottiefiles.com/packages/lf20_yYOpBn.json");
                animationView.loop(true)
            }
            else -> {}
        }

        stateProgressBar.currentStateNumber = currentState
        // The status is parsed again here with the same fallback, so pastState matches the branch
        // just drawn.
        pastState = StatusType(postEntity.status) ?: StatusType.analyzing

        // The labels are set again on every full redraw, after the step number.
        stateProgressBar.setStateDescriptionData(descriptionData)
    }

    fun moreAction()
    {
        val items = arrayOf(rstr(R.string.modifyName), rstr(R.string.delete))
        AlertDialog.Builder(this)
            .setItems(items, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // The indexes follow the order of items: 0 is rename and 1 is delete.
                    if (which == 0) {
                        changeNameAction();
                    } else if (which == 1) {
                        deleteAction();
                    }
                }

            })
            .show()
    }

    fun changeNameAction(){
        // Renaming is offered only when the post and its name are present. The edit box starts
        // with the current name.
        if(postEntity != null && postEntity!!.name != null){
            CLog("change name: ${postEntity?.name}");
            val editText = EditText(this)
            editText.setText(postEntity?.name ?: "")
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle(rstr(R.string.nowNameText))
            builder.setView(editText)
            builder.setPositiveButton(
                rstr(R.string.ok)
            ) { dialog, which ->
                if (postEntity != null) {
                    val firestoreRepository = FirestoreRepository()
                    // The new text is passed as typed, even if it is empty or unchanged, and the
                    // toast is shown straight after the call without waiting for a result.
                    firestoreRepository.renamePost(postEntity as PostEntity, editText.getText().toString())
                    applicationContext.toast(rstr(R.string.renamed))
                }
            }
            builder.setNegativeButton(rstr(R.string.cancel), null)
            builder.show()
        }
    }

    fun deleteAction(){
        if(postEntity != null){
            val firestoreRepository = FirestoreRepository()
            // The delete request is sent and the toast is shown without waiting for a result.
            firestoreRepository.deletePost(postEntity as PostEntity)
            CLog("delete: ${postEntity?.name}");
            applicationContext?.let {
                it.toast(rstr(R.string.deleted))
            }
        }
        // The screen closes even when there was no post to delete.
        finish();
    }

    override fun onDestroy() {
        super.onDestroy()
        // This stops snapshot callbacks from reaching the views of a destroyed activity.
        statusListener?.remove()
        // Clearing the shared post means a later open of this screen with no new MyApp.post draws
        // no state.
        MyApp.post = null;
    }
}
