/*
 * Runs a purchase or renewal request for a plan and routes the outcome: an immediate payment
 * refreshes the subscription state and calls onSuccess, a returned payment URL is stored, opened
 * and polled, and any other result closes the screen with a toast. Every exit path hides the
 * loading indicator, and errors first try tryRecoverSuccessfulRenew before reporting anything.
 */
package pro.zenrobex.connectvpn.ui

import android.view.View
import android.widget.Toast
import java.util.concurrent.CancellationException
import pro.zenrobex.connectvpn.data.Api
import pro.zenrobex.connectvpn.data.ApiException
import pro.zenrobex.connectvpn.data.Session
import pro.zenrobex.connectvpn.data.subscription

internal suspend fun PaymentActivity.startPaymentFlow(
    renew: Boolean,
    plan: String,
    useBalance: Boolean,
) {
    try {
        if (renew) {
            // For renewals the current expiry is captured and normalized before paying, so a later
            // check can tell whether it moved; a failed fetch is ignored.
            runCatching { Api.subscription() }.getOrNull()?.let {
                initialExpiryMs = normalizeExpiryMs(it.expiryMs)
                applySubscriptionState(it.active, it.lifetime, it.expiryMs, it.link, it.linkType, it.links)
            }
        }

        val result = if (renew) {
            Api.renew(plan, useBalance)
        } else {
            Api.purchase(plan, useBalance)
        }

        if (result.paid) {
            // A failing refresh does not block success; the shown state just stays as it was.
            runCatching { Api.subscription() }.getOrNull()?.let {
                applySubscriptionState(it.active, it.lifetime, it.expiryMs, it.link, it.linkType, it.links)
            }
            binding.loading.visibility = View.GONE
            onSuccess()
        } else if (!result.paymentUrl.isNullOrBlank()) {
            binding.loading.visibility = View.GONE
            // The payment id and URL are stored before the page opens so polling and later steps
            // can use them.
            paymentId = result.paymentId
            paymentUrl = result.paymentUrl
            openPayment(result.paymentUrl)
            pollUntilPaid()
        } else {
            binding.loading.visibility = View.GONE
            Toast.makeText(this, "Не удалось создать оплату", Toast.LENGTH_LONG).show()
            finish()
        }
    } catch (e: CancellationException) {
        // A finished payment may still be recovered; the cancellation is then passed on.
        if (!finishedOk) {
            tryRecoverSuccessfulRenew()
        }
        // This catch must stay before the Exception catch, which would otherwise swallow coroutine
        // cancellation.
        throw e
    } catch (e: ApiException) {
        binding.loading.visibility = View.GONE
        if (tryRecoverSuccessfulRenew()) return
        // An HTTP 401 clears the stored session and sends the user to sign in instead of showing
        // an error.
        if (e.httpCode == 401) {
            Session.clear()
            redirectToAuth()
        } else {
            Toast.makeText(this, e.message ?: "Ошибка оплаты", Toast.LENGTH_LONG).show()
            finish()
        }
    } catch (e: Exception) {
        binding.loading.visibility = View.GONE
        if (tryRecoverSuccessfulRenew()) return
        Toast.makeText(this, e.message ?: "Ошибка оплаты", Toast.LENGTH_LONG).show()
        finish()
    }
}
