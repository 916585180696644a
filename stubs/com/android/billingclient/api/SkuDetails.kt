// Stand-in for Play Billing's product details (billing service): the product id and its price.
package com.android.billingclient.api

class SkuDetails(val sku: String, val price: String) {
    override fun toString(): String = "SkuDetails(sku=$sku, price=$price)"
}
