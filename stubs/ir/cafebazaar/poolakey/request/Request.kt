// Stand-in for Poolakey's purchase request (see Payment.kt).
package ir.cafebazaar.poolakey.request

class PurchaseRequest(val productId: String, val payload: String)
