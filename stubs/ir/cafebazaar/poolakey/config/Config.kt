// Stand-in for Poolakey's configuration classes (see Payment.kt). The security check is
// kept as given and never run: the stand-in checks no signatures.
@file:Suppress("UNUSED_PARAMETER")

package ir.cafebazaar.poolakey.config

class PaymentConfiguration(localSecurityCheck: SecurityCheck, shouldSupportSubscription: Boolean)

sealed class SecurityCheck {
    class Enable(rsaPublicKey: String) : SecurityCheck()
}
