// Stand-in for Google Mobile Ads' banner (ad service): a plain empty View a layout can hold;
// loadAd does nothing: no network, no ad is shown.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    fun loadAd(request: AdRequest) {
    }
}
