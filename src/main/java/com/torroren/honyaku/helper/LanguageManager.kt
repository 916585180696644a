/*
 * Loads two language lists from CSV files bundled in the app's assets and keeps them in shared
 * lists for the rest of the app. Each non-blank row is split on commas and its first two columns
 * become one LangEntity. The speech file's columns go in reversed order compared with the
 * translate file. setup fills both lists, then copies the saved current languages into MyApp. A
 * read error is logged and leaves the rows read before it, so a list can end up empty.
 */
package com.torroren.honyaku.helper

import android.app.Activity
import com.torroren.honyaku.MyApp
import com.torroren.honyaku.UserSetting
import com.torroren.honyaku.entity.LangEntity
import com.torroren.honyaku.util.CLog
import com.torroren.honyaku.util.ELog
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

object LanguageManager {
    var translateMap: List<LangEntity> = mutableListOf<LangEntity>()
    var speechTranslateMap: List<LangEntity> = mutableListOf<LangEntity>()

    fun csvToArray(activity: Activity): List<LangEntity> {
        var transMap = mutableListOf<LangEntity>()
        try {
            val inputStream: InputStream = activity.getResources().getAssets()
                .open("translate_list.csv")
            CLog(inputStream.toString())
            var reader = BufferedReader(InputStreamReader(inputStream))
            reader.forEachLine {
                // Blank lines, such as a trailing empty line, are skipped; columns after the
                // second are ignored.
                if(!it.isBlank()){
                    var ss = it.split(",").toTypedArray()
                    transMap.add(LangEntity(ss[0], ss[1]))
                }

            }
            CLog("fetch data translate_list.csv: " +  transMap.size)
        } catch (e: IOException) {
            ELog("fetch data translate_list.csv: error")
            ELog(e.toString())
        }
        // Returns a sorted copy by full, so the on-screen order does not depend on the row order
        // in the file.
        return transMap.toList().sortedBy { it.full }.toMutableList()
    }


    fun csvToArraySpeech(activity: Activity): List<LangEntity> {
        var transMap = mutableListOf<LangEntity>()
        try {
            val inputStream: InputStream = activity.getResources().getAssets()
                .open("speech_translate_list.csv")
            var reader = BufferedReader(InputStreamReader(inputStream))
            reader.forEachLine {
                if(!it.isBlank()){
                    var ss = it.split(",").toTypedArray()
                    // Columns are swapped here: the second CSV column fills the first constructor
                    // slot.
                    transMap.add(LangEntity(ss[1], ss[0]))
                }

            }
            CLog("fetch data speech_translate_list.csv: " + transMap.size.toString())
        } catch (e: IOException) {
            ELog("fetch data speech_translate_list.csv: error")
            ELog(e.toString())
        }
        // Sorted by light rather than full, unlike csvToArray.
        return transMap.toList().sortedBy { it.light }.toMutableList()
    }

    fun setup(activity: Activity) {
        var l = activity.assets.list("")
        ELog(l.toString())
        // Both lists are loaded before the current languages are read, so anything that matches
        // MyApp's languages against these lists sees them filled.
        translateMap = csvToArray(activity)
        speechTranslateMap = csvToArraySpeech(activity)

        MyApp.currentLang = UserSetting.getCurrentLang()
        MyApp.currentSpeechLang = UserSetting.getCurrentSpeechLang()
    }
}
