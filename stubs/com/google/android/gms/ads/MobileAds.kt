// Stand-in for Google Mobile Ads (ad service): initialize does nothing; no network.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {
    }
}
