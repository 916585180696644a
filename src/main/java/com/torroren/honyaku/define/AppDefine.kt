/*
 * Holds the app's shared constants in a companion object, so they are read as AppDefine.x with no
 * instance. It covers the storage bucket and per-user path templates, local temporary file names,
 * web page addresses, the payment server endpoint and the pointMonth and pointItem identifier
 * strings.
 */
package com.torroren.honyaku.define

class AppDefine {
    companion object {
        val app = "honyaku"

        // Bucketのパス
        val bucketPath = "gs://app-bucket.example"
        /**
         * Templates under bucketPath. Each %s is filled in order by String.format. storePath takes
         * one argument and the others take two.
         */
        val storePath = "users/%s/posts"
        /**
         * For example, String.format(storePathMP4, "u1", "p9") gives users/u1/posts/p9.mp4.
         */
        val storePathMP4 = "users/%s/posts/%s.mp4"
        val storePathFlac = "users/%s/posts/%s.flac"
        val storePathPng = "users/%s/posts/%s.png"
        /**
         * The detect, srt, trans and voicetrans files share the post's directory and differ only
         * by suffix, so one pair of arguments locates all of them.
         */
        val storePathDetect = "users/%s/posts/%s_detect.json"
        val storePathVoice = "users/%s/posts/%s_srt.json"
        val storePathTrans = "users/%s/posts/%s_trans.json"
        val storePathVoiceTrans = "users/%s/posts/%s_voicetrans.json"

        // Storeに持たせる時の名前
        val tmpAudioPath = "out.flac"
        val tmpImagePath = "out.png"
        val tmpMP4Path = "tmp.mp4"
        val tmpSrtPath = "tmp.srt"
        val requestUrl = "https://forms.example/request"
        val googleStoreUrl = "https://play.google.com/store/apps/details?id=com.torroren.honyaku"
        val storeUrl = "https://link.example/store"
        val policyUrl = "https://company.example/app/PrivacyPolicy/"
        val termUrl = "https://company.example/app/TermOfService/"
        val qAUrl = "https://company.example/app/Troubleshooting/"
        val contactUrl = "https://forms.example/contact"
        // The payment server; the system property honyaku.baseUrl points it at another host.
        val baseUrl: String get() = System.getProperty("honyaku.baseUrl") ?: "https://app.example"
        /**
         * It begins with a slash and the default baseUrl has no trailing one, so plain
         * concatenation would give exactly one separator.
         */
        val paymentsPath = "/android/purchase"

        val pointMonth = "com.torroren.honyaku.month"
        val pointItem1 = "com.torroren.honyaku.item1"
        val pointItem2 = "com.torroren.honyaku.item2"
        val pointItem3 = "com.torroren.honyaku.item3"
    }
}
