/*
 * Maps raw strings to detection modes.
 */
package com.torroren.honyaku.util

enum class DetectType(val rawValue: String){
    video("video"),
    image("image"),
    video_audio("video_audio"),
    video_text_audio("video_text_audio");
    companion object {
        /**
         * Returns the entry whose rawValue matches exactly, or null.
         */
        operator fun invoke(rawValue: String): DetectType?{
            for (mode in values()){
                if(mode.rawValue == rawValue) return mode
            }
            return null
        }
    }
}
