/*
 * Shows the user's point balance and sells point packs through Google Play Billing, posting each
 * consumed purchase to the app's payments API. On create it wires the buttons, shows the stored
 * balance, registers a local broadcast receiver that refreshes it, and connects the billing
 * client. Once connected, it loads prices for three products and consumes any purchases already
 * made. Tapping a priced row fetches that product's details again, shows a progress dialog and
 * launches the purchase flow. Results come back through onPurchasesUpdated, which consumes each
 * purchase and then posts it, with a retry counter shared between the launch and the posting.
 * Sharing the app through a chooser can award a one-time bonus stored in Firestore.
 */
package com.torroren.honyaku

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ShareCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.android.volley.Request
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.torroren.honyaku.define.AppDefine
import com.torroren.honyaku.helper.Alert
import com.torroren.honyaku.helper.ApiManager
import com.torroren.honyaku.helper.PaymentProgressDialog
import com.torroren.honyaku.util.CLog
import com.torroren.honyaku.util.OpenUrlFromActivity
import com.torroren.honyaku.util.rstr
import com.torroren.honyaku.util.toast

/**
 * Acts as its own PurchasesUpdatedListener, so every purchase result from the client built in
 * onCreate arrives in onPurchasesUpdated.
 */
class PointActivity : AppCompatActivity(), PurchasesUpdatedListener {

    /**
     * Built in onCreate and closed in onDestroy, so nothing may touch it before onCreate has run.
     */
    private lateinit var billingClient: BillingClient

    /**
     * Shown when a purchase flow starts and dismissed on a failed update or once posting ends; the
     * isAdded checks before dismissing cover purchases posted while it was never shown.
     */
    val paymentDialog = PaymentProgressDialog()


    /**
     * Refreshes the balance label from UserSetting whenever an Alert.updatePoint broadcast
     * arrives; the filter built in setupPoint already passes only that action, and the check
     * repeats it.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent){
            CLog("[point:point]" + intent.action)

            if(intent.action == Alert.updatePoint){
                val pointText: TextView = findViewById<TextView>(R.id.pointLabel)
                pointText.text = UserSetting.getIntData(UserSetting.point, 0).toString()
            }
        }
    }

    /**
     * Number of the current post attempt in savePayment; reset to 1 each time a purchase flow is
     * prepared and bumped after each failed post.
     */
    private var mPaymentRetryCount = 1

    /**
     * Lets onActivityResult tell the share chooser's result apart from any other request.
     */
    private val REQUESTCODE_SNS_SHARE: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_point)

        findViewById<ImageView>(R.id.returnButton).setOnClickListener {
            finish()
        }

        findViewById<ConstraintLayout>(R.id.purchaseShare).setOnClickListener {
            openChooserToShareThisApp()
        }

        findViewById<TextView>(R.id.termBtn).setOnClickListener {
            val url = AppDefine.termUrl
            OpenUrlFromActivity(applicationContext, url)
        }

        findViewById<TextView>(R.id.policyBtn).setOnClickListener {
            val url = AppDefine.policyUrl
            OpenUrlFromActivity(applicationContext, url)
        }

        // Runs before billing starts, so the balance label is filled even if billing never
        // connects.
        setupPoint()

        // billing
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        // Prices and earlier purchases load only after a successful setup; on failure or
        // disconnect nothing retries, and the purchase rows stay without click listeners because
        // only querySkuList sets them.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    querySkuList()
                    checkPendingPurchases()
                }
            }
            override fun onBillingServiceDisconnected() {}
        })
    }

    public fun setupPoint() {
        /* point */
        val pointText: TextView = findViewById<TextView>(R.id.pointLabel)
        pointText.text = UserSetting.getIntData(UserSetting.point, 0).toString()

        /** broadcast */
        val filter = IntentFilter(Alert.updatePoint)
        // Registers on the application context; onDestroy unregisters the same receiver there, so
        // the two calls must stay paired.
        applicationContext?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(mMessageReceiver, filter)
        };
    }

    override fun onDestroy() {
        super.onDestroy()
        applicationContext?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(mMessageReceiver)
        }
        // Closes the billing connection so it does not outlive the activity.
        billingClient.endConnection()
    }

    /**
     * Looks up the three point products and, for each one Play returns, fills its price label and
     * makes its row start a purchase; a product Play does not return keeps an empty price and a
     * row that does nothing.
     */
    fun querySkuList() {
        val mSkuList: MutableList<String> = mutableListOf()

        mSkuList.add(AppDefine.pointItem1);
        mSkuList.add(AppDefine.pointItem2);
        mSkuList.add(AppDefine.pointItem3);

        val queryParams = SkuDetailsParams.newBuilder().apply {
            setSkusList(mSkuList).setType(BillingClient.SkuType.INAPP)
        }.build()
        billingClient.querySkuDetailsAsync(queryParams) { billingResult, skuDetailsList ->
            // 返ってきたpriceを受け取る時
            var result = StringBuffer()
            result.append("")
            // Process the result.
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    if (skuDetailsList != null) {
                        for (skuDetails in skuDetailsList) {
                            // InAppItemName
                            val skuId = skuDetails.sku

                            // price
                            val price = skuDetails.price
                            result.append("Sku=" + skuDetails.sku + " Price=" + skuDetails.price + "\n")

                            // Matches by product id, so the order of the returned list does not
                            // matter.
                            if (skuId == AppDefine.pointItem1) {
                                val priceText: TextView = findViewById<TextView>(R.id.price1Label)
                                priceText.text = price

                                //If you click this, you can go to the billing process.
                                findViewById<ConstraintLayout>(R.id.purchase1).setOnClickListener {
                                    // The lambda captures this product's skuId, so each row always
                                    // buys its own product.
                                    querySkuDetailsRequest(skuId)
                                }
                            } else if (skuId == AppDefine.pointItem2) {
                                val priceText: TextView = findViewById<TextView>(R.id.price2Label)
                                priceText.text = price

                                //If you click this, you can go to the billing process.
                                findViewById<ConstraintLayout>(R.id.purchase2).setOnClickListener {
                                    querySkuDetailsRequest(skuId)
                                }
                            } else if (skuId == AppDefine.pointItem3) {
                                val priceText: TextView = findViewById<TextView>(R.id.price3Label)
                                priceText.text = price

                                //If you click this, you can go to the billing process.
                                findViewById<ConstraintLayout>(R.id.purchase3).setOnClickListener {
                                    querySkuDetailsRequest(skuId)
                                }
                            }
                        }

                        CLog("yes " + skuDetailsList.toString())
                    } else {
                        result.append("No Sku")
                        CLog("sku none")
                    }
                }
                else -> {
                    CLog("out" + billingResult.responseCode.toString())
                    result.append("No Sku2")
                }
            }
        }
    }

    /**
     * Fetches fresh details for the tapped product and launches the Play purchase screen with
     * them; the outcome arrives later in onPurchasesUpdated, not here.
     */
    fun querySkuDetailsRequest(skuId: String) {
        var mSkuLists: MutableList<String> = mutableListOf()
        mSkuLists.add(skuId)
        if (billingClient.isReady) {
            val skuIdList = SkuDetailsParams.newBuilder().setSkusList(mSkuLists)
                .setType(BillingClient.SkuType.INAPP).build()
            billingClient.querySkuDetailsAsync(skuIdList, object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(
                    billingResult: BillingResult,
                    skuDetailsList: MutableList<SkuDetails>?
                ) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                        // A new purchase restarts the count used by savePayment, and the dialog
                        // stays up until posting ends or the purchase update fails.
                        mPaymentRetryCount = 1
                        paymentDialog.show(supportFragmentManager, "file-upload")

                        CLog("querySkuDetailsRequest - ${skuId} - ok")

                        // Only one id was requested, so the first entry is the tapped product.
                        val skuDetails = skuDetailsList?.get(0)

                        val purchaseParams: BillingFlowParams? = if(skuDetails != null) {
                            CLog("querySkuDetailsRequest - ${skuId} - init - ${skuDetails.toString()}")
                            BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build()
                        } else {
                            null
                        }

                        if(purchaseParams != null) {
                            CLog("querySkuDetailsRequest - ${skuId} - start")
                            // The returned result only says whether the flow launched; the
                            // purchase itself is reported to onPurchasesUpdated.
                            val responseCode = billingClient
                                .launchBillingFlow(this@PointActivity, purchaseParams)
                            CLog("querySkuDetailsRequest - ${skuId} - response - ${responseCode.responseCode}")
                        } else {
                            CLog("querySkuDetailsRequest - ${skuId} - failure")
                        }
                    }
                }
            })
        } else {
            CLog("querySkuDetailsRequest - ${skuId} - Billing client is not ready \nTry again or Restart app")
            toast(applicationContext, "Billing client is not ready \nTry again or Restart app")
        }
    }

    /**
     * On OK, every purchase in the list is consumed and then posted; any other code, such as the
     * user cancelling, closes the progress dialog at once.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val responseCode = billingResult.responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (it in purchases) {
                acknowledgePurchase(it)
            }
        } else {
            paymentDialog.dismiss()
        }
    }

    // Handle consumable purchases with BillingClient.consumeAsync
    private fun handleConsumedPurchases(purchase: Purchase) {
        CLog("TAG_INAPP" + "handleConsumablePurchasesAsync foreach it is $purchase")
        // Consuming the token lets the same product be bought again, and only after Play confirms
        // the consume is the purchase posted, so a failed consume sends nothing to the server.
        val params =
            ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.consumeAsync(params) { billingResult, _ ->
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // Update the appropriate tables/databases to grant user the items
                    CLog("TAG_INAPP" + " Update the appropriate tables/databases to grant user the items")
                    savePayment(purchase)
                }
                else -> {
                    CLog("TAG_INAPP" + billingResult.debugMessage)
                }
            }
        }
    }

    /**
     * Purchases are consumed rather than acknowledged; for in-app products, consuming also counts
     * as acknowledging.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        handleConsumedPurchases(purchase)
    }

    /**
     * Runs once after billing connects, to pick up purchases that were made earlier but never
     * consumed, for example when the app closed during a flow.
     */
    private fun checkPendingPurchases() {
        // This call answers synchronously from the Play Store's local purchase cache.
        val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        val purchases: MutableList<Purchase>? = result.purchasesList

        if (purchases != null) {
            for(purchase in purchases) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    acknowledgePurchase(purchase);
                } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                    // Pending purchases are only reported here, not consumed.
                    toast(applicationContext, "You have a pending payment \nPlease check your Google Play Account")
                }
            }
        }
    }

    private fun savePayment(purchase: Purchase){
        // Stops posting once the activity is finishing, which also ends any retry chain.
        if (isFinishing) return

        val postData = hashMapOf(
            "receipt" to purchase.purchaseToken,
            "productId" to purchase.sku,
            "uid" to MyApp.uid
        )

        ApiManager(AppDefine.paymentsPath, Request.Method.POST, postData).request { response, error ->
            if (error || !response.getBoolean("status")){
                if (mPaymentRetryCount <= 3) {
                    CLog("payment failure: " + postData["productId"])
                    savePayment(purchase)
                } else {
                    CLog("payment success: " + postData["productId"])
                    if (paymentDialog.isAdded) paymentDialog.dismiss()
                }
                mPaymentRetryCount++
            } else {
                // A purchase found at start is posted with no dialog shown.
                if (paymentDialog.isAdded) paymentDialog.dismiss()
            }
        }
    }

    /**
     * Builds a plain-text share of the message and the store link, and opens it in a chooser whose
     * result comes back to onActivityResult.
     */
    private fun openChooserToShareThisApp() {
        val builder = ShareCompat.IntentBuilder.from(this)
        builder.setText(rstr(R.string.shareText) + " " + AppDefine.storeUrl )
        builder.setType("text/plain")

        val chooserIntent = builder.createChooserIntent()

        // セキュリティ例外処理
        if (chooserIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(chooserIntent, REQUESTCODE_SNS_SHARE)
        }
    }

    /**
     * A share that returns RESULT_OK earns 5 points once per user, with the share flag in the
     * user's document guarding against repeats.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUESTCODE_SNS_SHARE && resultCode == RESULT_OK) {
            val firebase = FirebaseFirestore.getInstance()
            val userRef = firebase.document("users/${MyApp.uid}")
            userRef.get().addOnCompleteListener { task ->
                // A failed read (offline, say) has no result to read, and gives no bonus.
                val data = if (task.isSuccessful) task.result.data else null
                data?.let {
                    // A missing share field prints as null, which parses as false, so a user with
                    // no flag yet still gets the bonus; only the text true counts as already
                    // shared.
                    val isShared = java.lang.Boolean.parseBoolean(data["share"].toString())
                    if (!isShared) {
                        // The flag and the increment are two separate writes, and the increment
                        // adds to whatever the server holds rather than to the value just read.
                        userRef.update("share", true)
                        userRef.update("point", FieldValue.increment(5))
                    }
                }
            }
        }
    }
}
