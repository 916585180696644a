// Stand-in for Play Billing's purchase (billing service): token, product id and state; only a
// test's own BillingClient.setTestPurchase call makes one reach the app.
package com.android.billingclient.api

class Purchase(val purchaseToken: String, val sku: String, val purchaseState: Int) {

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val purchasesList: MutableList<Purchase>?)

    override fun toString(): String = "Purchase(sku=$sku, purchaseToken=$purchaseToken, purchaseState=$purchaseState)"
}
