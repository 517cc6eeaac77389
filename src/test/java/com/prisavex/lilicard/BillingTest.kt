/*
 * Drives the billing bridge that MainActivity exposes to its WebView as LilicardBilling, and
 * checks the JSON replies that the bridge sends back to the page as scripts. Each test disconnects
 * the process-wide BillingManager, reruns the app's start-up and builds a fresh activity. It then
 * calls bridge methods with JSON arguments that carry a callId. replies() turns the recorded
 * scripts into a map keyed by callback name, so each check reads the reply for one callId. A
 * purchase opens a store screen, which answerPurchaseScreen answers with a result code and an
 * optional purchase JSON.
 */
package com.prisavex.lilicard

import android.app.Activity
import android.content.Intent
import com.prisavex.lilicard.billing.BillingBridge
import com.prisavex.lilicard.billing.BillingManager
import com.prisavex.lilicard.ui.MainActivity
import ir.cafebazaar.poolakey.Payment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class BillingTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var bridge: BillingBridge

    @Before
    fun launch() {
        // BillingManager lives as long as the process: a new connection gives each test an empty store.
        BillingManager.disconnect()
        // Reruns the application's onCreate after the disconnect. The first test expects billing
        // to be connected and initialized again when the activity is up.
        app.onCreate()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Takes the object the activity registered under the page's name, so the calls below are
        // the ones the page's JavaScript would make.
        bridge = shadowOf(activity.webView).getJavascriptInterface("LilicardBilling") as BillingBridge
    }

    /**
     * Works only because the class config installs ScriptRecordingWebView as the WebView shadow.
     * The list keeps growing through the whole test unless it is cleared.
     */
    private fun scripts() = Shadow.extract<ScriptRecordingWebView>(activity.webView).scripts

    /** The replies as the page's window.LilicardBilling.on_<method>_<callId> callbacks receive them. */
    private fun replies(): Map<String, JSONObject> = scripts().mapNotNull {
        // Matches scripts such as
        // window.LilicardBilling["on_consumeProduct_4"]("{\"state\":\"success\"}"). Group 1 is the
        // quoted callback name and group 2 the reply as a quoted JS string.
        Regex("""window\.LilicardBilling\[("on_\w+")]\((".*")\);""").find(it)
    }.associate {
        // Wrapping both captured literals in a JSON array lets org.json undo the escaping. For the
        // sample above, element 0 is on_consumeProduct_4 and element 1 parses as the reply object.
        // A later reply under the same name replaces an earlier one.
        val args = JSONArray("[${it.groupValues[1]},${it.groupValues[2]}]")
        args.getString(0) to JSONObject(args.getString(1))
    }

    /** Answers the store's purchase screen that the last call launched, as the store would. */
    private fun answerPurchaseScreen(resultCode: Int, purchase: JSONObject?) {
        // Consumes the next pending start-for-result, so each call must follow exactly one
        // purchase or subscribe call.
        val screen = shadowOf(activity).nextStartedActivityForResult.intent
        // With a null purchase no data intent is sent, and the Payment launcher reports canceled
        // whatever the result code.
        val data = purchase?.let { Intent().putExtra(Payment.EXTRA_PURCHASE, it.toString()) }
        shadowOf(activity).receiveResult(screen, resultCode, data)
    }

    /**
     * The token also builds the order id, e.g. token-1 gives order-token-1. consumeProduct finds
     * the purchase by purchaseToken.
     */
    private fun purchase(token: String, productId: String) = JSONObject()
        .put("orderId", "order-$token").put("purchaseToken", token).put("payload", "p")
        .put("packageName", "com.prisavex.lilicard").put("productId", productId).put("purchaseTime", 1765800000000L)

    @Test
    fun appStartConnectsOnceAndDisconnectAllowsANewConnection() {
        assertTrue(app is LilicardApp)
        assertEquals("""{"connected":true,"initialized":true}""", bridge.isConnected())
        // init on a manager that is already connected must hand back the very same Payment, so a
        // second start-up opens no second connection.
        val payment = BillingManager.paymentOrNull()
        BillingManager.init(app)
        assertSame(payment, BillingManager.paymentOrNull())

        // After disconnect both flags read false, and the next init builds a new Payment object.
        BillingManager.disconnect()
        assertEquals("""{"connected":false,"initialized":false}""", bridge.isConnected())
        BillingManager.init(app)
        assertTrue(BillingManager.isConnected)
        assertNotSame(payment, BillingManager.paymentOrNull())
    }

    @Test
    fun purchaseIsCanceledOrBoughtThenListedAndConsumedOnce() {
        // callId 1 is canceled, 2 buys gold with token-1, 3 lists it and 4 consumes it. 5 tries
        // token-1 again after consumption has removed it, so it must fail.
        bridge.purchaseProduct("""{"callId":"1","productId":"gold"}""")
        answerPurchaseScreen(Activity.RESULT_CANCELED, null)
        bridge.purchaseProduct("""{"callId":"2","productId":"gold","payload":"p"}""")
        answerPurchaseScreen(Activity.RESULT_OK, purchase("token-1", "gold"))
        bridge.getPurchasedProducts("""{"callId":"3"}""")
        bridge.consumeProduct("""{"callId":"4","purchaseToken":"token-1"}""")
        bridge.consumeProduct("""{"callId":"5","purchaseToken":"token-1"}""")

        val replies = replies()
        assertEquals("""{"state":"canceled"}""", replies["on_purchaseProduct_1"].toString())
        // Besides the per-call reply, the bridge calls page-level hooks such as
        // onBazaarPurchaseCanceled with the product id.
        assertTrue(scripts().any { "window.onBazaarPurchaseCanceled('gold')" in it })
        val bought = replies.getValue("on_purchaseProduct_2")
        assertEquals("success", bought.getString("state"))
        assertEquals("token-1", bought.getJSONObject("data").getString("purchaseToken"))
        assertEquals("PURCHASED", bought.getJSONObject("data").getString("purchaseState"))
        assertTrue(scripts().any { "window.onBazaarPurchaseSuccess('token-1','gold')" in it })
        val items = replies.getValue("on_getPurchasedProducts_3").getJSONObject("data").getJSONArray("items")
        assertEquals("gold", items.getJSONObject(0).getString("productId"))
        assertEquals("success", replies.getValue("on_consumeProduct_4").getString("state"))
        assertEquals("failed", replies.getValue("on_consumeProduct_5").getString("state"))
    }

    @Test
    fun subscriptionIsListedApartAndNoTrialIsOffered() {
        // A subscription is held apart from purchases: getSubscribedProducts lists monthly, while
        // getPurchasedProducts answers an empty items array.
        bridge.subscribeProduct("""{"callId":"1","productId":"monthly"}""")
        answerPurchaseScreen(Activity.RESULT_OK, purchase("token-2", "monthly"))
        bridge.getSubscribedProducts("""{"callId":"2"}""")
        bridge.getPurchasedProducts("""{"callId":"3"}""")
        bridge.checkTrialSubscription("""{"callId":"4"}""")

        val replies = replies()
        assertEquals("success", replies.getValue("on_subscribeProduct_1").getString("state"))
        val subscribed = replies.getValue("on_getSubscribedProducts_2").getJSONObject("data").getJSONArray("items")
        assertEquals("monthly", subscribed.getJSONObject(0).getString("productId"))
        assertEquals("""{"items":[]}""", replies.getValue("on_getPurchasedProducts_3").getJSONObject("data").toString())
        // Pins the exact reply shape for the trial check, with the nested data object and both
        // fields.
        assertEquals("""{"state":"success","data":{"isAvailable":false,"trialPeriodDays":0}}""",
            replies["on_checkTrialSubscription_4"].toString())
    }

    @Test
    fun errorPathsReplyFailedOrNothing() {
        // No store app to open the purchase screen.
        shadowOf(app).checkActivities(true)
        // With checkActivities on, starting the purchase intent throws because nothing resolves
        // it, so the reply is failedToBegin and no screen opens.
        bridge.purchaseProduct("""{"callId":"1","productId":"gold"}""")
        assertEquals("failedToBegin", replies().getValue("on_purchaseProduct_1").getString("state"))
        assertTrue(scripts().any { "window.onBazaarPurchaseFailed('gold'," in it })

        // Cleared so the next assert sees only what an argument that is not JSON produces: no
        // script at all, not even a failed reply.
        scripts().clear()
        bridge.getPurchasedProducts("{not json")
        assertEquals(emptyList<String>(), scripts())

        BillingManager.disconnect()
        // Once disconnected, consume is answered failed with the exact error text below.
        bridge.consumeProduct("""{"callId":"2","purchaseToken":"token-1"}""")
        assertEquals("""{"state":"failed","error":"Billing not initialized"}""", replies()["on_consumeProduct_2"].toString())
    }
}
