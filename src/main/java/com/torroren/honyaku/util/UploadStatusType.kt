/*
 * Upload kinds keyed by raw strings; invoke returns null for an unknown or differently cased
 * string.
 */
package com.torroren.honyaku.util

enum class UploadStatusType(val rawValue: String) {
    image("image"),
    video("video"),
    audio("audio"),
    base("base");
    companion object {
        operator fun invoke(rawValue: String) =
                UploadStatusType.values().firstOrNull { it.rawValue == rawValue }
    }
}
