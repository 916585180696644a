package com.torroren.honyaku.define

class AppDefine {
    companion object {
        val app = "honyaku"

        // Bucketのパス
        val BucketPath = "gs://app-bucket.example"
        /**
         * Templates under BucketPath. Each %s is filled in order by String.format. StorePath takes
         * one argument and the others take two.
         */
        val StorePath = "users/%s/posts"
        val StorePathMP4 = "users/%s/posts/%s.mp4"
        val StorePathFlac = "users/%s/posts/%s.flac"
        val StorePathPng = "users/%s/posts/%s.png"
        val StorePathDetect = "users/%s/posts/%s_detect.json"
        val StorePathVoice = "users/%s/posts/%s_srt.json"
        val StorePathTrans = "users/%s/posts/%s_trans.json"
        val StorePathVoiceTrans = "users/%s/posts/%s_voicetrans.json"

        // Storeに持たせる時の名前
        val TmpAudioPath = "out.flac"
        val TmpImagePath = "out.png"
        val TmpMP4Path = "tmp.mp4"
        val TmpSrtPath = "tmp.srt"
        val RequestUrl = "https://forms.example/request"
        val GoogleStoreUrl = "https://play.google.com/store/apps/details?id=com.torroren.honyaku"
        val StoreUrl = "https://link.example/store"
        val PolicyUrl = "https://company.example/app/PrivacyPolicy/"
        val TermUrl = "https://company.example/app/TermOfService/"
        val QAUrl = "https://company.example/app/Troubleshooting/"
        val ContactUrl = "https://forms.example/contact"
        val BaseUrl = "https://app.example"
        val PaymentsPath = "/android/purchase"

        val PointMonth = "com.torroren.honyaku.month"
        val PointItem1 = "com.torroren.honyaku.item1"
        val PointItem2 = "com.torroren.honyaku.item2"
        val PointItem3 = "com.torroren.honyaku.item3"
    }
}
