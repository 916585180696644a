/*
 * Holds a post record and builds one from a string-keyed map by converting each value to a string.
 */
package com.torroren.honyaku.entity

import com.google.firebase.storage.StorageReference
import com.torroren.honyaku.util.DetectType
import com.torroren.honyaku.util.StatusType
import com.torroren.honyaku.util.toDate
import java.util.Date

/**
 * A new post starts with the video type and analyzing status raw values.
 */
data class PostEntity(
    var name: String = "",
    var filename: String = "",
    var image: StorageReference? = null,
    var thumb: Boolean = false,
    var date: Date? = null,
    var time: Int = 0,
    var type: String = DetectType.video.rawValue,
    var status: String = StatusType.analyzing.rawValue
)

/**
 * The image is always left null; a missing time key becomes "null", and toInt then throws.
 */
fun Map<String, Any>.toPost(): PostEntity = PostEntity(
    this["name"].toString(),
    this["filename"].toString(),
    null,
    this["thumb"].toString().toBoolean(),
    this["date"].toString().toDate(),
    this["time"].toString().toInt(),
    this["type"].toString(),
    this["status"].toString()
)
