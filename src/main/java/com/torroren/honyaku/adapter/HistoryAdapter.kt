/*
 * Feeds a list view of posts, building one history row per PostEntity with a thumbnail, a name, a
 * time-and-type description and a coloured status label. getView inflates a new row on every call
 * and starts an asynchronous download-URL lookup for the post's image. Glide loads the image once
 * the URL arrives. The post's type and status are mapped through DetectType and StatusType, with a
 * fallback for values neither recognises. getItem, getItemId and getCount read straight from the
 * list passed to the constructor.
 */
package com.torroren.honyaku.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.torroren.honyaku.R
import com.torroren.honyaku.entity.PostEntity
import com.torroren.honyaku.util.DetectType
import com.torroren.honyaku.util.StatusType
import com.torroren.honyaku.util.postedTime
import com.torroren.honyaku.util.rstr
import com.torroren.honyaku.util.setColor
import com.torroren.honyaku.util.timeInDay

class HistoryAdapter : BaseAdapter {
    var context: Context
    var contents: List<PostEntity>
    constructor(context: Context, contents: List<PostEntity>){
        this.context = context
        this.contents = contents
    }
    @SuppressLint("InflateParams")
    override fun getView(pos: Int, view: View?, parent: ViewGroup?): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowItem = inflater.inflate(R.layout.history_row_item, null)

        val imageView =  rowItem.findViewById<ImageView>(R.id.thumbImageView)
        val titleLabel = rowItem.findViewById<TextView>(R.id.titleLabel)
        val descLabel = rowItem.findViewById<TextView>(R.id.descLabel)

        val statusLabel =  rowItem.findViewById<TextView>(R.id.statusLabel)

        // pos must be a valid index into contents; get throws otherwise.
        val pc = contents.get(pos)

        val model = pc.image
        // A post with no image keeps whatever the inflated layout shows.
        if (model != null){
            val task = model.downloadUrl
            // The listener fires after getView has already returned, so the thumbnail appears
            // later. DiskCacheStrategy.ALL caches both the downloaded and the cropped image.
            task.addOnSuccessListener { url ->  // 成功
                Glide.with(imageView.context)
                        .load(url)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imageView)

            }.addOnFailureListener {
                // Resource id 0 clears the thumbnail when the URL lookup fails.
                imageView.setImageResource(0)
            }

        }


        titleLabel.text = pc.name
        // A missing date yields empty strings here, so the description then begins with spaces.
        val date = pc.date?.postedTime() ?: ""
        val day = pc.date?.timeInDay() ?: ""
        val postType = pc.type
        val detectedType = DetectType(postType)
        var shownType = DetectType.video
        // A type that DetectType cannot map (null) is shown as video.
        if (detectedType != null) shownType = detectedType
        // Only videos get a duration. For example, a video with time 12 reads as the video string
        // followed by " 12 s", while an image shows just the image string.
        val type = if (shownType == DetectType.image) rstr(R.string.image) else rstr(R.string.video) + " " + pc.time + " s"
        // Produces "<date> <day> ・ <type>".
        descLabel.text = date + " " + day + " ・ " + type


        val postStatus = pc.status
        val parsedStatus = StatusType(postStatus)
        var statusType = StatusType.analyzing
        // An unrecognised status is shown as analyzing.
        if (parsedStatus != null) statusType = parsedStatus
        var status = ""
        // Success is shown in green and translating in the link colour; analyzing, error and
        // failure use the background text colour.
        when (statusType) {
            StatusType.analyzing -> {
                status = rstr(R.string.history_analyzing)
                statusLabel.setColor(R.color.background_text_color) }
            StatusType.error -> {
                status = rstr(R.string.history_error)
                statusLabel.setColor(R.color.background_text_color) }
            StatusType.translating -> {
                status = rstr(R.string.history_translating)
                statusLabel.setColor(R.color.linkColor) }
            StatusType.success -> {
                status = rstr(R.string.history_success)
                statusLabel.setColor(R.color.green) }
            StatusType.failure -> {
                status = rstr(R.string.history_failure)
                statusLabel.setColor(R.color.background_text_color) }
        }
        statusLabel.text = status



        // 反映後のViewを返す
        return rowItem
    }
    override fun getItem(pos: Int): PostEntity {
        return contents.get(pos)
    }
    override fun getItemId(pos: Int): Long {
        // The row id is the position, so ids shift if contents is reordered.
        return pos.toLong()
    }
    override fun getCount(): Int {
        return contents.size
    }
}
