/*
 * Maps the raw strings "video" and "image" to enum values; any other string gives null.
 */
package com.torroren.honyaku.util

enum class SelectType(val rawValue: String) {
    video("video"),
    image("image");

    companion object {
        operator fun invoke(rawValue: String) =
                SelectType.values().firstOrNull { it.rawValue == rawValue }
    }
}
