// Stand-in for Cafe Bazaar's billing SDK Poolakey (not served by any registry): a plain local store
// with only the members that the app calls. It answers unpaid: a purchase is held only after the
// store's purchase screen returns RESULT_OK with the purchase as JSON, which nothing does in a run but
// a test's own call. It checks no signatures and makes no key.
package ir.cafebazaar.poolakey

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import ir.cafebazaar.poolakey.callback.CheckTrialSubscriptionCallback
import ir.cafebazaar.poolakey.callback.ConnectionCallback
import ir.cafebazaar.poolakey.callback.ConsumeCallback
import ir.cafebazaar.poolakey.callback.PurchaseCallback
import ir.cafebazaar.poolakey.callback.PurchaseQueryCallback
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.entity.TrialSubscriptionInfo
import ir.cafebazaar.poolakey.request.PurchaseRequest
import java.util.concurrent.atomic.AtomicInteger

/**
 * Poolakey's Connection also reports its state through getState; this one can only disconnect.
 */
fun interface Connection {
    fun disconnect()
}

@Suppress("UNUSED_PARAMETER")
class Payment(context: Context, config: PaymentConfiguration) {

    /**
     * Held in this object alone, so a new Payment starts empty. Poolakey instead asks the Bazaar
     * app for purchases, which outlive any Payment instance.
     */
    private val purchased = mutableListOf<PurchaseInfo>()
    private val subscribed = mutableListOf<PurchaseInfo>()

    /** The stand-in service is always there, so the connection succeeds at once. */
    fun connect(callback: ConnectionCallback.() -> Unit): Connection {
        val calls = ConnectionCallback().apply(callback)
        calls.succeed()
        return Connection { calls.disconnect() }
    }

    fun purchaseProduct(registry: ActivityResultRegistry, request: PurchaseRequest, callback: PurchaseCallback.() -> Unit) =
        purchase(registry, request, purchased, callback)

    fun subscribeProduct(registry: ActivityResultRegistry, request: PurchaseRequest, callback: PurchaseCallback.() -> Unit) =
        purchase(registry, request, subscribed, callback)

    fun consumeProduct(purchaseToken: String, callback: ConsumeCallback.() -> Unit) {
        val calls = ConsumeCallback().apply(callback)
        if (purchased.removeAll { it.purchaseToken == purchaseToken }) {
            calls.succeed()
        } else {
            calls.failed(IllegalStateException("No purchase with token $purchaseToken"))
        }
    }

    fun getPurchasedProducts(callback: PurchaseQueryCallback.() -> Unit) =
        PurchaseQueryCallback().apply(callback).succeed(purchased.toList())

    fun getSubscribedProducts(callback: PurchaseQueryCallback.() -> Unit) =
        PurchaseQueryCallback().apply(callback).succeed(subscribed.toList())

    /** The stand-in store offers no trial. */
    fun checkTrialSubscription(callback: CheckTrialSubscriptionCallback.() -> Unit) =
        CheckTrialSubscriptionCallback().apply(callback).succeed(TrialSubscriptionInfo(isAvailable = false, trialPeriodDays = 0))

    /** Launches the store's purchase screen; its result decides the purchase. */
    private fun purchase(
        registry: ActivityResultRegistry,
        request: PurchaseRequest,
        held: MutableList<PurchaseInfo>,
        callback: PurchaseCallback.() -> Unit
    ) {
        val calls = PurchaseCallback().apply(callback)
        lateinit var launcher: ActivityResultLauncher<Intent>
        launcher = registry.register("poolakey_purchase_${keys.incrementAndGet()}", ActivityResultContracts.StartActivityForResult()) { result ->
            launcher.unregister()
            val json = result.data?.getStringExtra(EXTRA_PURCHASE)
            if (result.resultCode != Activity.RESULT_OK || json == null) {
                calls.canceled()
            } else {
                runCatching { PurchaseInfo(json) }
                    .onSuccess { held += it; calls.succeed(it) }
                    .onFailure { calls.failed(it) }
            }
        }
        try {
            // A plain activity intent with the product id and payload, whereas Poolakey gets its
            // purchase screen from the Bazaar service. So failedToBegin here only means that
            // starting this intent threw.
            launcher.launch(
                Intent(ACTION_PURCHASE)
                    .putExtra(EXTRA_PRODUCT_ID, request.productId)
                    .putExtra(EXTRA_PAYLOAD, request.payload)
            )
            calls.flowBegan()
        } catch (error: Exception) {
            launcher.unregister()
            calls.failedToBegin(error)
        }
    }

    companion object {
        /** The store's purchase screen, started with the product id and payload. */
        const val ACTION_PURCHASE = "ir.cafebazaar.poolakey.PURCHASE"
        const val EXTRA_PRODUCT_ID = "productId"
        const val EXTRA_PAYLOAD = "payload"

        /** In the screen's RESULT_OK data: the purchase as JSON, as [PurchaseInfo] reads it. */
        const val EXTRA_PURCHASE = "purchase"

        private val keys = AtomicInteger()
    }
}
