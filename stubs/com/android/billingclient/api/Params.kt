// Stand-in for Play Billing's request parameters (billing service): plain holders built by
// builders, for querySkuDetailsAsync, launchBillingFlow and consumeAsync.
package com.android.billingclient.api

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {

    class Builder internal constructor() {
        private var skusList: List<String> = emptyList()
        private var skuType = ""

        fun setSkusList(skusList: List<String>): Builder {
            this.skusList = skusList.toList()
            return this
        }

        fun setType(skuType: String): Builder {
            this.skuType = skuType
            return this
        }

        /**
         * An unset type or list builds here as an empty string or list, where Play Billing's
         * builder throws IllegalArgumentException.
         */
        fun build(): SkuDetailsParams = SkuDetailsParams(skusList, skuType)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {

    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails): Builder {
            this.skuDetails = skuDetails
            return this
        }

        fun build(): BillingFlowParams =
            BillingFlowParams(requireNotNull(skuDetails) { "setSkuDetails must be called before build" })
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {

    class Builder internal constructor() {
        private var purchaseToken: String? = null

        fun setPurchaseToken(purchaseToken: String): Builder {
            this.purchaseToken = purchaseToken
            return this
        }

        fun build(): ConsumeParams =
            ConsumeParams(requireNotNull(purchaseToken) { "setPurchaseToken must be called before build" })
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
