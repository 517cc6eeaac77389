// Stand-in for Poolakey's purchase entities (see Payment.kt).
package ir.cafebazaar.poolakey.entity

import org.json.JSONObject

enum class PurchaseState { PURCHASED, REFUNDED }

/** A purchase read from the JSON that the store's purchase screen returns; no signature comes with it. */
class PurchaseInfo(val originalJson: String) {
    private val json = JSONObject(originalJson)
    val orderId: String = json.getString("orderId")
    val purchaseToken: String = json.getString("purchaseToken")
    val payload: String = json.optString("payload")
    val packageName: String = json.getString("packageName")
    val productId: String = json.getString("productId")
    val purchaseTime: Long = json.getLong("purchaseTime")
    val purchaseState = PurchaseState.values()[json.optInt("purchaseState")]
    val dataSignature = ""
}

class TrialSubscriptionInfo(val isAvailable: Boolean, val trialPeriodDays: Int)
