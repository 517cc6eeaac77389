package com.prisavex.lilicard.billing

import android.content.Context
import android.util.Log
import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.request.PurchaseRequest
import java.util.concurrent.atomic.AtomicReference

/**
 * Process-wide Cafe Bazaar (Poolakey) billing client.
 *
 * Initialized once from [LilicardApp.onCreate].
 */
object BillingManager {

    private const val TAG = "Lilicard/Billing"

    /**
     * The RSA public key used by Poolakey to verify purchase signatures.
     */
    private const val BAZAAR_RSA_PUBLIC_KEY =
        "MIHNMA0GCSqGSIb3DQEBAQUAA4G7ADCBtwKBrwCoeadUUhK4cwaBuhS0Cm1lCT5OmS58iwyy83KlAdBZGlQVnPKcrM2A5PxoalptTIlfHSeM4fBaTFOzSEEk4jSJkSd4wiGmzq0+xkayR95d0QVrXSN7Mr2q+W2cKyqEUjsnJE3c8DCINJcp7g+C8rfZ0uR4C/xpQgV8xMm2XRiIxZvKCGPGPQx/Dv1487eJr1A0t79/up1WP2oaSHi6WNABmiSkrldK5crzrWMoIksCAwEAAQ=="

    private val paymentRef = AtomicReference<Payment?>(null)

    private val connectionRef = AtomicReference<Connection?>(null)

    /** True once the IAP service connection has been established. */
    @Volatile
    var isConnected: Boolean = false
        private set

    /**
     * Establishes the Poolakey connection. Safe to call multiple times;
     * subsequent calls are ignored.
     */
    fun init(context: Context) {
        // A second call returns here and does not open another connection, even after a failed
        // connect.
        if (paymentRef.get() != null) return

        // The application context lets this process-lifetime object avoid holding an activity.
        val appContext = context.applicationContext
        val securityCheck = SecurityCheck.Enable(rsaPublicKey = BAZAAR_RSA_PUBLIC_KEY)
        val config = PaymentConfiguration(securityCheck, true)
        val payment = Payment(context = appContext, config = config)

        // These callbacks may run after init returns, so isConnected stays false until
        // connectionSucceed runs.
        val connection = payment.connect {
            connectionSucceed {
                isConnected = true
                Log.i(TAG, "Connected to Cafe Bazaar billing service")
            }
            connectionFailed { error ->
                isConnected = false
                Log.e(TAG, "Failed to connect to Cafe Bazaar", error)
            }
            disconnected {
                isConnected = false
                Log.w(TAG, "Disconnected from Cafe Bazaar billing service")
            }
        }

        // Until this runs, payment() throws and paymentOrNull() returns null.
        paymentRef.set(payment)
        connectionRef.set(connection)
    }

    /** Returns the Poolakey [Payment] instance. Throws if [init] was never called. */
    fun payment(): Payment = checkNotNull(paymentRef.get()) {
        "BillingManager.init() was not called"
    }

    /** Returns the Poolakey [Payment] instance, or null if not initialized yet. */
    fun paymentOrNull(): Payment? = paymentRef.get()

    /** Creates a [PurchaseRequest] for the given SKU. */
    fun createPurchaseRequest(productId: String, payload: String = ""): PurchaseRequest =
        PurchaseRequest(productId = productId, payload = payload)

    fun disconnect() {
        // getAndSet makes a repeated disconnect a no-op, and errors from disconnecting are
        // swallowed.
        connectionRef.getAndSet(null)?.let { runCatching { it.disconnect() } }
        // Clearing this lets a later init() build a new client and connect again.
        paymentRef.set(null)
        isConnected = false
    }
}
