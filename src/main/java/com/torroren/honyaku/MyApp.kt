/*
 * The constructor records the Application so context can be read statically, and the companion
 * fields hold process-wide session values such as uid and languages.
 */
package com.torroren.honyaku

import android.app.Application
import android.content.Context

import com.torroren.honyaku.entity.PostEntity

open class MyApp : Application() {
    init {
        instance = this
    }

    companion object {
        private var instance: MyApp? = null
        var post: PostEntity? = null
        var uid: String = ""
        var currentLang: String = ""
        var currentSpeechLang: String = ""
        val context: Context
            get() = instance!!.applicationContext
    }
}
