/*
 * Collects app-wide helpers: Glide image loading from Firebase Storage references, toasts,
 * logging, media duration lookup, string-to-enum fallbacks, time and random-string formatting,
 * view colours and fades, URL intents and local broadcasts. The functions are independent, except
 * that each toast shown is kept in the top-level mToast. Uri.duration and rstr reach the app
 * through MyApp.context rather than a caller's context. Uri.duration reports seconds or the
 * sentinel -1, which getDurationOrNull turns into null.
 */
package com.torroren.honyaku.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.storage.StorageReference
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torroren.honyaku.MyApp

import java.util.concurrent.TimeUnit

/**
 * Request code that goes with the two storage permissions in PERMISSIONS_STORAGE.
 */
val REQUEST_EXTERNAL_STORAGE = 1
val PERMISSIONS_STORAGE = arrayOf(
    "android.permission.READ_EXTERNAL_STORAGE",
    "android.permission.WRITE_EXTERNAL_STORAGE"
)

fun ImageView.loadImage(context: Context, imageUrl: StorageReference) {
    Glide.with(context)
        .asBitmap()
        .load(imageUrl)
        .into(this)
}

fun Context.toast(msg: String, length: Int = Toast.LENGTH_SHORT) {
    val toast = Toast.makeText(
        this,
        msg,
        length
    )
    // The toast is centered, then shifted up by 200 pixels from the center.
    toast.setGravity(Gravity.CENTER, 0, -200)
    toast.show()
    // mToast is lateinit, so reading it before any toast has been shown throws
    // UninitializedPropertyAccessException.
    mToast = toast
}

fun toast(context: Context, msg: String) = context.toast(msg)

fun CLog(value: String){
    Log.d("[app-logger] ",value)
}

fun ELog(value: String){
    Log.e("[app-logger] ",value)
}

val Uri.duration: Long
    get() {
        val metadata = MediaMetadataRetriever()

        return try {
            metadata.setDataSource(MyApp.context, this)
            // A missing duration key makes the !! throw. The catch below turns that into -1.
            val durationStr = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!
            var duration = durationStr.toLongOrNull() ?: -1L

            // A value of 0 or 1 is returned as is, with no conversion. Larger values become whole
            // seconds, e.g. "125400" ms gives 125.
            if (duration > 1L) {
                // convert ms duration to seconds
                duration = TimeUnit.MILLISECONDS.toSeconds(duration)
            }

            duration
        } catch(e: Exception) {ELog(e.toString()); -1L} finally {
            try {
                metadata.release()
            } catch(e: Exception) {ELog(e.toString())}
        }
    }

/**
 * Only the -1 failure sentinel maps to null. Durations of 0 or 1 pass through unchanged.
 */
fun Uri.getDurationOrNull(): Long? {
        val durationNumber = this.duration
        return if(durationNumber != -1L) durationNumber else null
    }

fun String.toStatus(): StatusType {
    // Falls back to analyzing whenever StatusType(this) returns null.
    return StatusType(this) ?: StatusType.analyzing
}

fun String.toDetect(): DetectType {
    return DetectType(this) ?: DetectType.video
}

fun getRandomStringWithLength(length: Int): String {
    val charset = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    // The charset holds 62 characters. A length of 0 or less gives an empty string, because the
    // range is empty.
    return (1..length)
        .map { charset.random() }
        .joinToString("")
}
fun TextView.setColor(resourceId: Int) {
    this@setColor.setTextColor(ContextCompat.getColor(this@setColor.context, resourceId))
}

fun setImage(context: Context, storageReference: StorageReference, imageView: ImageView) {
    // Nothing is loaded unless the context is an Activity.
    if(context !is Activity) return
    Glide.with(context)
        .load(storageReference)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .centerCrop()
        .into(imageView)
}

fun millsToMin(mills: Int, seconds: Boolean = false): String {
    var num = mills.toDouble()
    num /= 1000
    // With seconds = true, the input is treated as seconds. The division and multiplication cancel
    // out.
    if(seconds) num *= 1000
    // Example: 125000 ms gives num 125.0, so min is 2 and sec is 5, which returns "2:05".
    val min = (num.toInt() / 60)
    val sec = (num % 60).toInt()
    if (sec < 10) {
        return "$min:0$sec"
    }
    return "$min:$sec"
}

fun Int.millsToMin(): String = millsToMin(this)

fun View.bgc(resourceId: Int) {
    setBackgroundColor(ContextCompat.getColor(this@bgc.context, resourceId))
}

/**
 * The anonymous TypeToken subclass captures the reified T, so generic types such as List<Foo> keep
 * their type arguments through erasure.
 */
inline fun <reified T> Gson.fromJson(json: String): T =
    fromJson(json, object : TypeToken<T>() {}.type)

fun View.fadeIn(time: Long = 1000L) {
    val fadeIn = AlphaAnimation(0f, 1f).apply {
        interpolator = DecelerateInterpolator()
        duration = time
    }
    startAnimation(fadeIn)
    this@fadeIn.visibility = View.VISIBLE
}

fun View.fadeOut(time: Long = 200L) {
    // The fade starts from the view's current alpha, not from 1. The view is made INVISIBLE as
    // soon as the animation starts.
    val fadeOut = AlphaAnimation(alpha, 0f).apply {
        interpolator = DecelerateInterpolator()
        duration = time
    }
    startAnimation(fadeOut)
    this@fadeOut.visibility = View.INVISIBLE
}

fun View.fadeInOut() {
    val fadeIn = AlphaAnimation(0f, 1f).apply {
        interpolator = DecelerateInterpolator()
        duration = 1000
    }
    val fadeOut = AlphaAnimation(1f, 0f).apply {
        interpolator = AccelerateInterpolator()
        startOffset = 1000
        duration = 1000
    }

    // With false, each child keeps its own interpolator. The fade out's 1000 ms start offset makes
    // it run after the fade in, for 2 s in total.
    val animation = AnimationSet(false)
    animation.addAnimation(fadeIn)
    animation.addAnimation(fadeOut)
    setAnimation(animation)
}

fun OpenUrl(context: Context, url: String) {
    val uri = Uri.parse(url)
    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
}

fun OpenUrlFromActivity(context: Context, url: String) {
    val uri = Uri.parse(url)
    val intent = Intent(Intent.ACTION_VIEW, uri)
    // FLAG_ACTIVITY_NEW_TASK lets startActivity launch from a context that is not an Activity.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(intent)
}

fun NotificationCenter(context: Context, name: String) {
    // Sends an in-process broadcast whose action is name and which carries no extras.
    val intent: Intent = Intent(name)
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
}

fun rstr(id: Int): String {
    return MyApp.context.getString(id)
}

fun Activity.openUrl(url: String) {
    CLog("[open url]${url}")
    val uri = Uri.parse(url)
    startActivity(Intent(Intent.ACTION_VIEW, uri))
}

fun openUrl(context: Context, url: String) {
    CLog("[open url]${url}")
    val uri = Uri.parse(url)
    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
}

fun String.localized(): String {
        return this
}

lateinit var mToast: Toast
