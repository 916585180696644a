/*
 * Tests PointActivity, the points shop, against a local HTTP server that answers the payments path
 * and against the billing client's test products and purchases. setUp starts the server on a free
 * port and sets the honyaku.baseUrl property to its address. The server records each POST's form
 * in posts, answers it from replies, and may hold the answer on gate. Tests arrange products and
 * purchases, open the shop and tap a button. They then wait on posts, the payment dialog and
 * Volley's threads before checking the recorded forms, the purchases left, Firestore points and
 * the intents started.
 */
package com.torroren.honyaku

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.volley.NetworkDispatcher
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpServer
import com.torroren.honyaku.define.AppDefine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PointShopTest {
    private val firestore = FirebaseFirestore.getInstance()
    private lateinit var server: HttpServer

    /** The form body of each POST to the payments path, in arrival order. */
    private val posts = CopyOnWriteArrayList<Map<String, String>>()

    /** Status and body for the n-th POST; the last one repeats. */
    @Volatile
    private var replies = listOf(200 to """{"status":true}""")

    /** Holds each answer until released, so the test can see the state while the server works. */
    @Volatile
    private var gate = CountDownLatch(0)

    @Before
    fun setUp() {
        FirebaseAuth.getInstance().signOut()
        idleMain()
        // Without this, products and purchases from an earlier test would carry over into this
        // one.
        BillingClient.clearTestData()
        // Port 0 takes any free port; the real port is read back below to build the base URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext(AppDefine.paymentsPath) { exchange ->
            val (status, body) = if (exchange.requestMethod == "POST" && exchange.requestURI.path == AppDefine.paymentsPath) {
                // Splits the urlencoded body into names and values, decoding the values; empty
                // pieces, as from a trailing &, are dropped.
                val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split('&')
                    .filter { it.isNotEmpty() }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                // The index is the number of POSTs already recorded, capped at the last reply:
                // with three replies, the fourth POST gets the third reply again.
                val reply = replies[minOf(posts.size, replies.size - 1)]
                // Recorded before waiting, so a test can see the POST while its answer is held.
                posts.add(form)
                // With the default zero-count latch this returns at once; a test that sets a count
                // of one holds the answer until it counts down, or for at most ten seconds.
                gate.await(10, TimeUnit.SECONDS)
                reply
            } else {
                // Any other method or subpath under the context gets an empty 404.
                404 to ""
            }
            val bytes = body.toByteArray()
            // -1 tells the server no body follows; otherwise the exact length is declared.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Set after start so the address carries the real port; tearDown clears it so other tests
        // don't inherit it.
        System.setProperty("honyaku.baseUrl", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun tearDown() {
        System.clearProperty("honyaku.baseUrl")
        server.stop(0)
    }

    private fun openShop(uid: String): PointActivity {
        startSignedIn(uid)
        // startSignedIn leaves MainActivity running signed in; the shop is then built on its own
        // with setup() and idled so that its first reads arrive.
        return Robolectric.buildActivity(PointActivity::class.java).setup().get().also { idleMain() }
    }

    /**
     * Looked up by the file-upload tag; null once it has been dismissed.
     */
    private fun paymentDialog(activity: PointActivity) =
        activity.supportFragmentManager.findFragmentByTag("file-upload") as DialogFragment?

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Volley's network threads still running: each request queue starts four. */
    private fun volleyThreads() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher && it.isAlive }

    private fun tap(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idleMain()
    }

    @Test
    fun theShopFromSettingsSellsPoints() {
        val uid = newUid()
        BillingClient.addTestProduct(AppDefine.pointItem1, "¥120")
        BillingClient.addTestProduct(AppDefine.pointItem2, "¥250")
        BillingClient.addTestProduct(AppDefine.pointItem3, "¥480")
        val main = startSignedIn(uid).get()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notifications
        idleMain()
        main.findViewById<AppCompatButton>(R.id.buttonPoint).performClick()
        // Builds the shop from the intent the settings button started, since Robolectric does not
        // launch started activities by itself.
        val shopScreen = Robolectric.buildActivity(PointActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val shop = shopScreen.get()
        idleMain()

        assertEquals("60", text(shop, R.id.pointLabel))
        assertEquals(listOf("¥120", "¥250", "¥480"), listOf(R.id.price1Label, R.id.price2Label, R.id.price3Label).map { text(shop, it) })

        BillingClient.setTestPurchase(AppDefine.pointItem2, "token-2")
        gate = CountDownLatch(1)
        // Counted before the tap, so the wait below knows when the request's own Volley threads
        // have stopped.
        val threads = volleyThreads()
        tap(shop, R.id.purchase2)
        waitUntil("the payment POST") { posts.size == 1 }
        // The dialog stays up while the server holds its answer.
        assertTrue(paymentDialog(shop)!!.dialog!!.isShowing)
        gate.countDown()
        waitUntil("the payment dialog to close") { paymentDialog(shop) == null }
        waitUntil("the request's threads to end") { volleyThreads() == threads }
        assertEquals(listOf(mapOf("receipt" to "token-2", "productId" to AppDefine.pointItem2, "uid" to uid)), posts)
        val billing = BillingClient.newBuilder(shop).setListener { _, _ -> }.build()
        // After a successful POST no purchase is left to query, so it has been consumed.
        assertEquals(emptyList<Purchase>(), billing.queryPurchases(BillingClient.SkuType.INAPP).purchasesList)

        firestore.document("users/$uid").update("point", 160L)
        idleMain()
        assertEquals("160", text(shop, R.id.pointLabel))

        mapOf(R.id.termBtn to AppDefine.termUrl, R.id.policyBtn to AppDefine.policyUrl).forEach { (id, url) ->
            tap(shop, id)
            val intent = shadowOf(shop).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(url), intent.data)
        }
        tap(shop, R.id.returnButton)
        assertTrue(shop.isFinishing)
        // Once closed, the screen no longer follows the points.
        shopScreen.pause().stop().destroy()
        firestore.document("users/$uid").update("point", 170L)
        idleMain()
        assertEquals("160", text(shop, R.id.pointLabel))
    }

    @Test
    fun anUnpaidTapClosesTheDialogAndPostsNothing() {
        BillingClient.addTestProduct(AppDefine.pointItem1, "¥120")
        val shop = openShop(newUid())

        tap(shop, R.id.purchase1)
        Thread.sleep(300)
        idleMain()
        assertNotNull("the dialog was shown", shop.paymentDialog.mDialog)
        assertNull(paymentDialog(shop))
        assertEquals(0, posts.size)
    }

    @Test
    fun purchasesFoundAtStartPostOnlyThePaidOne() {
        val uid = newUid()
        BillingClient.setTestPurchase(AppDefine.pointItem3, "token-3", Purchase.PurchaseState.PENDING)
        BillingClient.setTestPurchase(AppDefine.pointItem1, "token-1")
        val shop = openShop(uid)
        assertEquals("You have a pending payment \nPlease check your Google Play Account", ShadowToast.getTextOfLatestToast())

        waitUntil("the payment POST") { posts.isNotEmpty() }
        // The pause leaves time for a second, unwanted POST to arrive before the assertion.
        Thread.sleep(300)
        idleMain()
        assertEquals(listOf(mapOf("receipt" to "token-1", "productId" to AppDefine.pointItem1, "uid" to uid)), posts)
        val billing = BillingClient.newBuilder(shop).setListener { _, _ -> }.build()
        assertEquals(listOf("token-3"), billing.queryPurchases(BillingClient.SkuType.INAPP).purchasesList!!.map { it.purchaseToken })
    }

    @Test
    fun aRefusedPaymentIsTriedFourTimesThenTheDialogCloses() {
        replies = listOf(500 to "", 200 to "not json", 200 to """{"status":false}""")
        BillingClient.addTestProduct(AppDefine.pointItem1, "¥120")
        val shop = openShop(newUid())
        BillingClient.setTestPurchase(AppDefine.pointItem1, "token-1")

        tap(shop, R.id.purchase1)
        waitUntil("the first POST") { posts.isNotEmpty() }
        waitUntil("the payment dialog to close") { paymentDialog(shop) == null }
        assertEquals(4, posts.size)
        assertTrue(posts.all { it["receipt"] == "token-1" })
    }

    @Test
    fun theShareBonusIsGivenOnce() {
        val uid = newUid()
        val shop = openShop(uid)
        // Every device resolves the chooser to the system's own picker; the test's package manager knows none.
        shadowOf(shop.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "ChooserActivity" } })
        tap(shop, R.id.purchaseShare)
        // Sharing goes through a chooser started for a result, which wraps a plain send of the
        // share text and the store link.
        val chooser = shadowOf(shop).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(shop.getString(R.string.shareText) + " " + AppDefine.storeUrl, send.getStringExtra(Intent.EXTRA_TEXT))

        // RESULT_CANCELED with no data leaves the points at the starting 60.
        shadowOf(shop).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        idleMain()
        assertEquals(60L, firestore.document("users/$uid").get().result.data!!["point"])

        repeat(2) {
            shadowOf(shop).receiveResult(chooser, Activity.RESULT_OK, null)
            idleMain()
            val user = firestore.document("users/$uid").get().result.data!!
            assertEquals(true, user["share"])
            assertEquals(65L, user["point"])
            assertEquals("65", text(shop, R.id.pointLabel))
        }
    }
}
