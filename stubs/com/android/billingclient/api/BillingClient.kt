// Stand-in for Play Billing (billing service): answers unpaid. It connects at once, knows no
// product and no purchase, and a purchase flow ends USER_CANCELED with no purchase. Only a test's
// own addTestProduct / setTestPurchase calls give it products or purchases; clearTestData drops
// them. Callbacks come on the main looper; no network.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        fun enablePendingPurchases(): Builder = this

        fun build(): BillingClient =
            BillingClient(requireNotNull(listener) { "setListener must be called before build" })
    }

    @Volatile
    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        onMain {
            isReady = true
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    fun endConnection() {
        isReady = false
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val details = params.skusList.mapNotNull { sku -> testProducts[sku]?.let { SkuDetails(sku, it) } }
        onMain { listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), details.toMutableList()) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val purchase = testPurchases[params.skuDetails.sku]
        onMain {
            if (purchase != null) {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val token = params.purchaseToken
        val removed = testPurchases.entries.removeIf { it.value.purchaseToken == token }
        val code = if (removed) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        onMain { listener.onConsumeResponse(BillingResult(code), token) }
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        Purchase.PurchasesResult(testPurchases.values.toMutableList())

    private fun onMain(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    companion object {
        private val testProducts = ConcurrentHashMap<String, String>()
        private val testPurchases = ConcurrentHashMap<String, Purchase>()

        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()

        /** Test-only: makes querySkuDetailsAsync know this product at this price. */
        @JvmStatic
        fun addTestProduct(sku: String, price: String) {
            testProducts[sku] = price
        }

        /** Test-only: the purchase flow for this product then ends OK with this purchase, and
         *  queryPurchases lists it until it is consumed. */
        @JvmStatic
        fun setTestPurchase(sku: String, purchaseToken: String, purchaseState: Int = Purchase.PurchaseState.PURCHASED) {
            testPurchases[sku] = Purchase(purchaseToken, sku, purchaseState)
        }

        /** Test-only: forgets every test product and purchase. */
        @JvmStatic
        fun clearTestData() {
            testProducts.clear()
            testPurchases.clear()
        }
    }
}
