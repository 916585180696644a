// Stand-in for Google Mobile Ads' ad request (ad service): an empty request; no network.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
