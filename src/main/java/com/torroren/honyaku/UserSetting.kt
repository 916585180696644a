/*
 * Keeps the user's uid, point balance, interface language and speech language in one private
 * SharedPreferences file, and mirrors some of them to a Firestore "users" document named by the
 * uid. makeUser writes that document first; only when Firestore reports success does it copy the
 * uid, starting points and language into prefs and set MyApp.uid. The update methods send one
 * field to the document for MyApp.uid, then save it locally and set the matching MyApp field
 * without waiting for the remote write. Reads fall back to defaults when a key was never saved,
 * and the companion constants are the key names all of these calls share.
 */
package com.torroren.honyaku

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.firestore.FirebaseFirestore
import com.torroren.honyaku.define.AppDefine
import com.torroren.honyaku.helper.Alert
import com.torroren.honyaku.util.NotificationCenter
import java.util.Date

class UserSetting {
    companion object {


        /**
         * The file name is AppDefine.app followed by "app", so every read and write in this class
         * goes to this one file.
         */
        fun prefs(): SharedPreferences {
            return MyApp.context.getSharedPreferences(AppDefine.app + "app", Context.MODE_PRIVATE)
        }

        /**
         * Reads with a null default so that a missing key falls through to the caller's default.
         */
        fun getData(key: String,default: String): String {
            prefs()?.getString(key, null)?.let {
                return it
            }
            return default
        }
        fun getIntData(key: String,default: Int): Int {
            prefs()?.getInt(key, default)?.let {
                return it
            }
            return default
        }
        fun saveIntData(key: String,value: Int) {
            prefs()?.edit()?.apply {
                putInt(key, value)
                commit()
            }
        }
        fun saveData(key: String,value: String) {
            // SharedPreferenceの呼び出し
            prefs()?.edit()?.apply {
                putString(key, value)
                // 値の保存
                commit()
            }
        }

        /**
         * Builds the record with defaultPoint (60) points, the current time and the default
         * language. Local state changes only in the success listener, so a failed write leaves
         * prefs and MyApp.uid as they were.
         */
        fun makeUser(context: Context,uid: String) {
            val lang = fetchDefaultLang()
            val db = FirebaseFirestore.getInstance()
            // add key-data
            val userData: Map<String, Any?> = mapOf(
                    "uid" to uid,
                    "point" to defaultPoint,
                    "date" to Date(),
                    "lang" to lang
            )
            val docRef = db.collection("users").document(uid)
            // set replaces any existing document with this uid rather than merging into it.
            docRef.set(userData)
                    .addOnSuccessListener {
                        // SUCCESS!
                        saveData(UserSetting.uid,uid)
                        saveIntData(UserSetting.point,defaultPoint)
                        saveData(UserSetting.lang,lang)
                        MyApp.uid = uid
                        // Runs after the point value is saved, so the new balance is already in
                        // prefs when this is called.
                        NotificationCenter(context, Alert.updatePoint)
                    }
                    .addOnFailureListener { e ->
                        // FAILD...
                    }
        }
        /**
         * Needs MyApp.uid to be set, because it names the document. The update is not awaited, so
         * prefs and MyApp.currentLang change even if the remote write fails.
         */
        fun updateLangSetting(lang: String) {
            val db = FirebaseFirestore.getInstance()
            db.collection("users").document(MyApp.uid)
                    .update("lang",lang)
            saveData(UserSetting.lang,lang)
            MyApp.currentLang = lang
        }
        fun updateSpeechLangSetting(lang: String) {
            val db = FirebaseFirestore.getInstance()
            db.collection("users").document(MyApp.uid)
                    .update("speechLang",lang)
            saveData(UserSetting.speechLang,lang)
            MyApp.currentSpeechLang = lang
        }
        /**
         * Changes only the local balance; nothing is written to Firestore here.
         */
        fun updatePoint(context: Context,point: Int) {
            saveIntData(UserSetting.point,point)
            NotificationCenter(context, Alert.updatePoint)
        }

        /**
         * With nothing saved, this returns "en" from fetchDefaultLang.
         */
        fun getCurrentLang() : String {
            return getData(UserSetting.lang, fetchDefaultLang())
        }
        fun getCurrentSpeechLang() : String {
            return getData(UserSetting.speechLang, fetchDefaultLang())
        }
        fun fetchDefaultLang() : String {
            return "en"
        }


        /**
         * These are preference key names, not stored values; defaultPoint is the starting balance
         * given to new users.
         */
        val uid = "uid_key"
        val point = "point_key"
        val defaultPoint = 60

        val lang = "lang_key"
        val speechLang = "speech_lang_key"
        val share = "share_key"
    }
    val TAG = "[UserSetting]"


}
