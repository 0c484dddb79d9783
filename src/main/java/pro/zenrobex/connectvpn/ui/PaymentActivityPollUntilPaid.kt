/*
 * Extension on PaymentActivity that checks for a finished payment two ways, payment status first
 * and then the subscription from Api, until one confirms it. On timeout it cancels any pending
 * payment, warns the user and returns to HomeActivity.
 */
package pro.zenrobex.connectvpn.ui

import android.content.Intent
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import pro.zenrobex.connectvpn.data.Api
import pro.zenrobex.connectvpn.data.subscription

// Polls every 4 s, up to 90 attempts, until the payment or the subscription shows as completed.
internal suspend fun PaymentActivity.pollUntilPaid(scope: CoroutineScope) {
    var attempts = 0
    while (scope.isActive && attempts < 90 && !finishedOk) {
        // The wait comes first, so the first check runs 4 s after start; 90 attempts give about
        // six minutes plus request time.
        delay(4000)
        attempts++
        if (checkByPaymentStatus()) {
            break
        }
        // A failed request becomes null and still uses up an attempt.
        val status = runCatching { Api.subscription() }.getOrNull()
        if (status != null) {
            // Applied on every fetched status, even when unpaid, so the screen reflects the latest
            // subscription.
            applySubscriptionState(
                status.active,
                status.lifetime,
                status.expiryMs,
                status.link,
                status.linkType,
                status.links,
            )
            if (isPaymentCompletedBySubscription(status.active, status.lifetime, status.expiryMs)) {
                onSuccess()
                break
            }
        }
    }
    // Only reaching the attempt limit runs this cleanup; leaving because the scope stopped skips
    // it.
    if (!finishedOk && attempts >= 90) {
        cancelPendingPaymentIfNeeded()
        Toast.makeText(
            this,
            "Оплата ещё не подтверждена. Проверьте через минуту в разделе подписки.",
            Toast.LENGTH_LONG,
        ).show()
        startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }
}
