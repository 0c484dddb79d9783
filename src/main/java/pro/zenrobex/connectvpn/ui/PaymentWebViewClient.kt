/*
 * Sends every URL the WebView would load through the activity instead of letting the WebView
 * follow it.
 */
package pro.zenrobex.connectvpn.ui

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

// Redirects pop-up window navigation into the activity's main WebView.
class PaymentWebViewClient(
    private val activity: PaymentActivity,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString()
        // The activity handles its own schemes first, and then nothing is loaded.
        if (activity.handleExternalScheme(url)) return true
        if (!url.isNullOrBlank()) {
            activity.binding.web.loadUrl(url)
        }
        // Always true, so the calling WebView never navigates itself; a null or blank URL is
        // dropped.
        return true
    }
}
