/*
 * Exposes Poolakey billing operations to JavaScript in a WebView. Each JavascriptInterface method
 * parses a JSON options string, reads a callId and passes the request to the Payment taken from
 * BillingManager. Poolakey's callback builders deliver results asynchronously. Each result becomes
 * a JSON envelope with a state string, an optional error and optional data, which reply() injects
 * as a script call to the per-call JS function. Purchase and subscription outcomes also fire
 * global window.onBazaarPurchase* hooks after that reply, and every injected script is posted to
 * the UI thread and evaluated only when the activity is a MainActivity.
 */
package com.prisavex.lilicard.billing

import android.app.Activity
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.activity.result.ActivityResultRegistry
import com.prisavex.lilicard.ui.MainActivity
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.entity.TrialSubscriptionInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridges the WebView's JavascriptInterface calls to the CafeBazaar Poolakey SDK
 * and dispatches results back to JS by calling window.LilicardBilling.on_<method>_<callId>(result).
 *
 * The Poolakey Payment object is obtained from [BillingManager] on every access, so a
 * missing Payment is reported back to JS instead of crashing.
 */
@Suppress("TooGenericExceptionCaught")
class BillingBridge(
    private val activity: Activity,
    private val registry: ActivityResultRegistry
) {

    /**
     * Re-read on every access rather than cached, so each call sees whatever Payment
     * BillingManager currently holds; callers copy it into a local `p` once so the null check and
     * the use refer to the same instance.
     */
    private val payment: Payment?
        get() = BillingManager.paymentOrNull()

    @JavascriptInterface
    fun isConnected(): String {
        // Answered synchronously as a JSON string, unlike the other methods, e.g.
        // {"connected":true,"initialized":false} when the manager reports a connection but has no
        // Payment yet.
        val out = JSONObject()
        out.put("connected", BillingManager.isConnected)
        out.put("initialized", payment != null)
        return out.toString()
    }

    // ---------------- In-App Purchase ----------------

    @JavascriptInterface
    fun purchaseProduct(optsJson: String) {
        // Unparseable options end the call silently: without a callId no JS callback can be
        // addressed. A missing callId or productId becomes "" through optString, so the reply key
        // would be "on_purchaseProduct_".
        val opts = safeParse(optsJson) ?: return
        val callId = opts.optString("callId")
        val productId = opts.optString("productId")
        val payload = opts.optString("payload", "")

        // Without a Payment the JS side still gets a "failed" reply, so its pending callback is
        // settled instead of waiting forever.
        val p = payment
        if (p == null) {
            reply(callId, "purchaseProduct", STATE_FAILED, "Billing not initialized")
            return
        }
        val request = BillingManager.createPurchaseRequest(productId, payload)

        // The registry launches the purchase screen; exactly one of the outcome blocks below
        // normally ends the flow, and each of those sends one reply.
        p.purchaseProduct(registry, request) {
            // Flow start is only logged; JS hears nothing until an outcome arrives.
            purchaseFlowBegan {
                Log.i(TAG, "purchaseProduct flow began for productId=$productId")
            }
            failedToBeginFlow {
                reply(callId, "purchaseProduct", STATE_FAILED_TO_BEGIN, it.message ?: "failedToBeginFlow")
                notifyPurchaseFailure(productId, it.message ?: "failedToBeginFlow")
            }
            // The per-call reply is queued before the global success hook; both go through
            // runOnUiThread, so when called off the UI thread they run in that order. The hook
            // uses the productId from PurchaseInfo, while cancel and failure use the requested
            // one.
            purchaseSucceed {
                reply(callId, "purchaseProduct", STATE_SUCCESS, null, purchaseInfoToJson(it))
                notifyPurchaseSuccess(it.purchaseToken, it.productId)
            }
            purchaseCanceled {
                reply(callId, "purchaseProduct", STATE_CANCELED, null)
                notifyPurchaseCanceled(productId)
            }
            purchaseFailed {
                reply(callId, "purchaseProduct", STATE_FAILED, it.message ?: "purchaseFailed")
                notifyPurchaseFailure(productId, it.message ?: "purchaseFailed")
            }
        }
    }

    @JavascriptInterface
    fun subscribeProduct(optsJson: String) {
        // Same flow and reply shape as purchaseProduct, but routed through Poolakey's subscription
        // flow and replied under the "subscribeProduct" key.
        val opts = safeParse(optsJson) ?: return
        val callId = opts.optString("callId")
        val productId = opts.optString("productId")
        val payload = opts.optString("payload", "")

        val p = payment
        if (p == null) {
            reply(callId, "subscribeProduct", STATE_FAILED, "Billing not initialized")
            return
        }
        val request = BillingManager.createPurchaseRequest(productId, payload)

        p.subscribeProduct(registry, request) {
            purchaseFlowBegan {
                Log.i(TAG, "subscribeProduct flow began for productId=$productId")
            }
            failedToBeginFlow {
                reply(callId, "subscribeProduct", STATE_FAILED_TO_BEGIN, it.message ?: "failedToBeginFlow")
                notifyPurchaseFailure(productId, it.message ?: "failedToBeginFlow")
            }
            purchaseSucceed {
                reply(callId, "subscribeProduct", STATE_SUCCESS, null, purchaseInfoToJson(it))
                notifyPurchaseSuccess(it.purchaseToken, it.productId)
            }
            purchaseCanceled {
                reply(callId, "subscribeProduct", STATE_CANCELED, null)
                notifyPurchaseCanceled(productId)
            }
            purchaseFailed {
                reply(callId, "subscribeProduct", STATE_FAILED, it.message ?: "purchaseFailed")
                notifyPurchaseFailure(productId, it.message ?: "purchaseFailed")
            }
        }
    }

    @JavascriptInterface
    fun consumeProduct(optsJson: String) {
        // A missing purchaseToken is passed on as "", leaving Poolakey to report the failure
        // through consumeFailed.
        val opts = safeParse(optsJson) ?: return
        val callId = opts.optString("callId")
        val purchaseToken = opts.optString("purchaseToken")

        val p = payment
        if (p == null) {
            reply(callId, "consumeProduct", STATE_FAILED, "Billing not initialized")
            return
        }
        p.consumeProduct(purchaseToken) {
            consumeSucceed { reply(callId, "consumeProduct", STATE_SUCCESS, null) }
            consumeFailed { reply(callId, "consumeProduct", STATE_FAILED, it.message ?: "consumeFailed") }
        }
    }

    @JavascriptInterface
    fun getPurchasedProducts(optsJson: String) {
        val opts = safeParse(optsJson) ?: return
        val callId = opts.optString("callId")

        val p = payment
        if (p == null) {
            reply(callId, "getPurchasedProducts", STATE_FAILED, "Billing not initialized")
            return
        }
        p.getPurchasedProducts {
            // The list is wrapped as data {"items":[...]}; an empty result still replies success
            // with "items":[].
            querySucceed { arr ->
                val items = JSONArray()
                arr.forEach { items.put(purchaseInfoToJson(it)) }
                val obj = JSONObject()
                obj.put("items", items)
                reply(callId, "getPurchasedProducts", STATE_SUCCESS, null, obj)
            }
            queryFailed { reply(callId, "getPurchasedProducts", STATE_FAILED, it.message ?: "queryFailed") }
        }
    }

    // ---------------- Subscriptions ----------------

    @JavascriptInterface
    fun getSubscribedProducts(optsJson: String) {
        val opts = safeParse(optsJson) ?: return
        val callId = opts.optString("callId")

        val p = payment
        if (p == null) {
            reply(callId, "getSubscribedProducts", STATE_FAILED, "Billing not initialized")
            return
        }
        // Uses the same envelope and item layout as getPurchasedProducts, so JS can share one
        // parser for both.
        p.getSubscribedProducts {
            querySucceed { arr ->
                val items = JSONArray()
                arr.forEach { items.put(purchaseInfoToJson(it)) }
                val obj = JSONObject()
                obj.put("items", items)
                reply(callId, "getSubscribedProducts", STATE_SUCCESS, null, obj)
            }
            queryFailed { reply(callId, "getSubscribedProducts", STATE_FAILED, it.message ?: "queryFailed") }
        }
    }

    @JavascriptInterface
    fun checkTrialSubscription(optsJson: String) {
        val opts = safeParse(optsJson) ?: return
        val callId = opts.optString("callId")

        val p = payment
        if (p == null) {
            reply(callId, "checkTrialSubscription", STATE_FAILED, "Billing not initialized")
            return
        }
        p.checkTrialSubscription {
            // Data carries only isAvailable and trialPeriodDays, e.g.
            // {"isAvailable":true,"trialPeriodDays":7}.
            checkTrialSubscriptionSucceed { info ->
                reply(callId, "checkTrialSubscription", STATE_SUCCESS, null, trialInfoToJson(info))
            }
            checkTrialSubscriptionFailed {
                reply(callId, "checkTrialSubscription", STATE_FAILED, it.message ?: "trialFailed")
            }
        }
    }

    // ---------------- Internals ----------------

    private fun safeParse(json: String): JSONObject? = try {
        // Catching Throwable keeps a malformed string from JS from escaping into the bridge
        // thread; the raw text is logged for diagnosis.
        JSONObject(json)
    } catch (t: Throwable) {
        Log.e(TAG, "Invalid JSON from JS bridge: $json")
        null
    }

    private fun purchaseInfoToJson(info: PurchaseInfo): JSONObject =
        JSONObject().apply {
            put("orderId", info.orderId)
            put("purchaseToken", info.purchaseToken)
            put("payload", info.payload)
            put("packageName", info.packageName)
            put("productId", info.productId)
            // The enum's string form is sent, because JSONObject would otherwise have no JSON
            // mapping for it.
            put("purchaseState", info.purchaseState.toString())
            put("originalJson", info.originalJson)
            put("dataSignature", info.dataSignature)
            put("purchaseTime", info.purchaseTime)
        }

    /**
     * Both fields are copied as-is, so JS receives a boolean and a number.
     */
    private fun trialInfoToJson(info: TrialSubscriptionInfo): JSONObject =
        JSONObject().apply {
            put("isAvailable", info.isAvailable)
            put("trialPeriodDays", info.trialPeriodDays)
        }

    /**
     * Reply to the JS-side callback that was registered as
     * `window.LilicardBilling.on_<methodName>_<callId>`.
     */
    private fun reply(
        callId: String,
        methodName: String,
        state: String,
        error: String?,
        payload: JSONObject? = null
    ) {
        // Keys are omitted rather than set to null, so JS should test for the presence of "error"
        // and "data", not compare them with null.
        val envelope = JSONObject()
        envelope.put("state", state)
        if (error != null) envelope.put("error", error)
        if (payload != null) envelope.put("data", payload)

        // The key is emitted as a quoted JS string literal and used in bracket access, e.g.
        // methodName "consumeProduct", callId "7" gives ["on_consumeProduct_7"]. Any characters in
        // callId therefore cannot break out of the script.
        val callbackKey = JSONObject.quote("on_${methodName}_${callId}")
        // The envelope is quoted a second time, so the callback receives JSON text as a string
        // argument and must parse it itself. The guard skips the call if the object or function is
        // absent, and the try/catch logs errors thrown inside the callback to the console.
        val js = "javascript:try{" +
                "window.LilicardBilling && typeof window.LilicardBilling[$callbackKey] === 'function' && " +
                "window.LilicardBilling[$callbackKey](${JSONObject.quote(envelope.toString())});" +
                "}catch(e){console.error('lilicard billing callback error', e);}"
        // WebView script evaluation has to happen on the UI thread, while Poolakey callbacks and
        // JavascriptInterface calls may arrive on other threads.
        activity.runOnUiThread {
            if (activity is MainActivity) activity.evaluateJs(js)
        }
    }

    private fun notifyPurchaseSuccess(purchaseToken: String, productId: String) {
        // Values are embedded in single-quoted JS literals, which is why they pass through
        // jsEscape first. Unlike the cancel and failure hooks, a missing success handler is
        // reported with console.warn.
        val js = "javascript:try{" +
                "if (typeof window.onBazaarPurchaseSuccess === 'function') " +
                "window.onBazaarPurchaseSuccess('${jsEscape(purchaseToken)}','${jsEscape(productId)}');" +
                "else console.warn('LilicardBilling: window.onBazaarPurchaseSuccess is not defined');" +
                "}catch(e){console.error('lilicard onBazaarPurchaseSuccess error', e);}"
        activity.runOnUiThread {
            if (activity is MainActivity) activity.evaluateJs(js)
        }
    }

    private fun notifyPurchaseCanceled(productId: String) {
        // The hook receives only the productId from the original request; a missing handler is
        // skipped without any warning.
        val js = "javascript:try{" +
                "if (typeof window.onBazaarPurchaseCanceled === 'function') " +
                "window.onBazaarPurchaseCanceled('${jsEscape(productId)}');" +
                "}catch(e){console.error('lilicard onBazaarPurchaseCanceled error', e);}"
        activity.runOnUiThread {
            if (activity is MainActivity) activity.evaluateJs(js)
        }
    }

    private fun notifyPurchaseFailure(productId: String, errorMessage: String) {
        // Both arguments are escaped, since error messages from Poolakey may contain quotes or
        // line breaks.
        val js = "javascript:try{" +
                "if (typeof window.onBazaarPurchaseFailed === 'function') " +
                "window.onBazaarPurchaseFailed('${jsEscape(productId)}','${jsEscape(errorMessage)}');" +
                "}catch(e){console.error('lilicard onBazaarPurchaseFailed error', e);}"
        activity.runOnUiThread {
            if (activity is MainActivity) activity.evaluateJs(js)
        }
    }

    /**
     * Backslashes are doubled first, so the backslashes added for quotes and newlines are not
     * escaped again; e.g. it's becomes it\'s and a newline becomes the two characters \n.
     */
    private fun jsEscape(s: String): String =
        s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")

    companion object {
        private const val TAG = "Lilicard/BillingBridge"
        // The state strings are the values JS sees in the envelope's "state" field. failedToBegin
        // separates a flow that never opened from one that failed after starting.
        const val STATE_SUCCESS = "success"
        const val STATE_FAILED = "failed"
        const val STATE_CANCELED = "canceled"
        const val STATE_FAILED_TO_BEGIN = "failedToBegin"
    }
}
