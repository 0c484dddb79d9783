/*
 * Runs a subscription checkout inside an in-app WebView and decides when the purchase has actually
 * taken effect. onCreate reads the plan, sends logged-out users to authentication, snapshots the
 * cached subscription state as a baseline, restores saved fields after recreation, then either
 * starts a new payment or reopens the existing page and starts polling. Success is judged by a
 * payment-status lookup by id or by a general subscription fetch. Both write their result into
 * Session through applySubscriptionState before it is compared with the baseline expiry. Closing
 * an unfinished payment asks the server to cancel it.
 */
package pro.zenrobex.connectvpn.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import pro.zenrobex.connectvpn.data.Api
import pro.zenrobex.connectvpn.data.Session
import pro.zenrobex.connectvpn.data.SubscriptionEndpoint
import pro.zenrobex.connectvpn.data.paymentCancel
import pro.zenrobex.connectvpn.data.paymentStatus
import pro.zenrobex.connectvpn.data.subscription
import pro.zenrobex.connectvpn.databinding.ActivityPaymentBinding

class PaymentActivity : AppCompatActivity() {

    companion object {
        /**
         * Required: onCreate finishes at once without it, and redirectToAuth forwards it to
         * AuthActivity under the same key.
         */
        const val EXTRA_PLAN = "plan"
        const val EXTRA_RENEW = "renew"
        const val EXTRA_USE_BALANCE = "use_balance"

        /**
         * These keys are written in onSaveInstanceState and read back in onCreate, so a recreated
         * activity resumes the same payment instead of creating a new one.
         */
        private const val STATE_PAYMENT_ID = "state_payment_id"
        private const val STATE_PAYMENT_URL = "state_payment_url"
        private const val STATE_FINISHED_OK = "state_finished_ok"
        private const val STATE_INITIAL_EXPIRY = "state_initial_expiry"
        private const val STATE_LAST_ACTIVE = "state_last_active"
        private const val STATE_LAST_LIFETIME = "state_last_lifetime"
        private const val STATE_STARTED_ACTIVE = "state_started_active"
    }

    internal lateinit var binding: ActivityPaymentBinding
    private lateinit var plan: String
    private var renewFlow = false
    /**
     * A value of 0 or less means no payment exists yet. In that case closing just finishes, no
     * cancel is sent, and checkByPaymentStatus returns false.
     */
    internal var paymentId = 0L
    internal var paymentUrl: String? = null
    /**
     * Once true, onResume stops checking, closing only finishes, and a recreated activity finishes
     * immediately.
     */
    internal var finishedOk = false
    /**
     * Shared by handleCloseRequested and cancelPendingPaymentIfNeeded so at most one cancel
     * request is sent per instance.
     */
    private var cancelInProgress = false
    /**
     * Baseline expiry in milliseconds that isRenewalExtended compares against; 0 means lifetime
     * and -1 is the value before onCreate sets it.
     */
    internal var initialExpiryMs = -1L
    /**
     * When true, an active flag alone cannot prove payment, because it was already true before
     * paying; the expiry must move instead.
     */
    private var startedWithActiveSub = false
    private var lastKnownActive = false
    private var lastKnownLifetime = false
    /**
     * Not saved in the bundle, so the blank-page reload is tried at most once per activity
     * instance.
     */
    private var blankReloadTried = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPaymentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The return inside run leaves onCreate, so nothing below runs without a plan.
        plan = intent.getStringExtra(EXTRA_PLAN) ?: run {
            finish()
            return
        }
        if (!Session.isLoggedIn()) {
            redirectToAuth()
            return
        }
        renewFlow = intent.getBooleanExtra(EXTRA_RENEW, false)
        // Computed before the saved bundle is read, so a restored baseline wins; this keeps the
        // original value even after applySubscriptionState has updated Session.subExpiryMs.
        initialExpiryMs = normalizeExpiryMs(Session.subExpiryMs)
        lastKnownLifetime = initialExpiryMs == 0L
        lastKnownActive = Session.hasActiveSubscriptionCached()
        startedWithActiveSub = lastKnownActive || lastKnownLifetime
        val useBalance = intent.getBooleanExtra(EXTRA_USE_BALANCE, false)

        if (savedInstanceState != null) {
            paymentId = savedInstanceState.getLong(STATE_PAYMENT_ID, 0L)
            paymentUrl = savedInstanceState.getString(STATE_PAYMENT_URL)
            finishedOk = savedInstanceState.getBoolean(STATE_FINISHED_OK, false)
            initialExpiryMs = savedInstanceState.getLong(STATE_INITIAL_EXPIRY, initialExpiryMs)
            lastKnownActive = savedInstanceState.getBoolean(STATE_LAST_ACTIVE, lastKnownActive)
            lastKnownLifetime = savedInstanceState.getBoolean(STATE_LAST_LIFETIME, lastKnownLifetime)
            startedWithActiveSub = savedInstanceState.getBoolean(STATE_STARTED_ACTIVE, startedWithActiveSub)
        }

        // Clients and settings must be installed before startPayment or restorePaymentPage trigger
        // any load.
        setupWeb()

        binding.backBtn.setOnClickListener { handleCloseRequested() }
        binding.languageBtn.setOnClickListener { LanguageManager.showPicker(this) }
        binding.checkNowBtn.setOnClickListener { checkSubscriptionNow(showToastIfPending = true) }
        binding.reopenPaymentBtn.setOnClickListener {
            paymentUrl?.takeIf { it.isNotBlank() }?.let(::openPayment)
                ?: Toast.makeText(this, "Ссылка оплаты пока не готова", Toast.LENGTH_SHORT).show()
        }
        updateLanguageButton()
        // Back press goes through the same close logic, so it also cancels a pending payment.
        onBackPressedDispatcher.addCallback(this) {
            handleCloseRequested()
        }

        if (finishedOk) {
            finish()
            return
        }

        // Neither an id nor a URL means the payment was never created, so it is started here and
        // polling is not launched on this path.
        if (paymentId <= 0L && paymentUrl.isNullOrBlank()) {
            startPayment(plan, renewFlow, useBalance)
            return
        }

        restorePaymentPage(savedInstanceState)
        pollUntilPaid()
    }

    override fun onResume() {
        super.onResume()
        updateLanguageButton()
        // Checks silently on every resume, for example after returning from an external app opened
        // by handleExternalScheme.
        if (!finishedOk) {
            checkSubscriptionNow(showToastIfPending = false)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(STATE_PAYMENT_ID, paymentId)
        outState.putString(STATE_PAYMENT_URL, paymentUrl)
        outState.putBoolean(STATE_FINISHED_OK, finishedOk)
        outState.putLong(STATE_INITIAL_EXPIRY, initialExpiryMs)
        outState.putBoolean(STATE_LAST_ACTIVE, lastKnownActive)
        outState.putBoolean(STATE_LAST_LIFETIME, lastKnownLifetime)
        outState.putBoolean(STATE_STARTED_ACTIVE, startedWithActiveSub)
        // WebView state is saved only while the page is shown; restorePaymentPage then uses the
        // restored url to decide whether to reload.
        if (binding.web.visibility == View.VISIBLE) {
            binding.web.saveState(outState)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWeb() {
        binding.web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Together with multiple-window support this makes window-opening pages call
            // onCreateWindow below.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            loadsImagesAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Strip the WebView markers so the user agent looks like plain Chrome.
            userAgentString = chromeUserAgent(userAgentString)
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(binding.web, true)
        }
        binding.web.webViewClient = object : WebViewClient() {
            // Both overloads route through handleExternalScheme: returning true stops the WebView
            // from loading the URL itself, false lets it load normally.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?) =
                handleExternalScheme(url)

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) =
                handleExternalScheme(request?.url?.toString())

            override fun onPageFinished(view: WebView?, url: String?) {
                binding.loading.visibility = View.GONE
                recoverBlankPaymentPage(view, url)
            }

            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?,
            ): Boolean {
                // Both branches reload the payment URL; returning true reports the renderer loss
                // as handled so the app process is not terminated.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail != null && !detail.didCrash()) {
                    reloadPaymentPage()
                    return true
                }
                reloadPaymentPage()
                return true
            }
        }
        binding.web.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?,
            ): Boolean {
                val popup = WebView(this@PaymentActivity).apply {
                    // Pages opened as new windows are shown in the main payment WebView.
                    webViewClient = PaymentWebViewClient(this@PaymentActivity)
                }
                // Without a transport there is nowhere to attach the new view, so the request is
                // refused and the popup is dropped.
                val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                transport.webView = popup
                // Delivers the popup to the opener WebView, which then loads the new window's
                // content into it.
                resultMsg.sendToTarget()
                return true
            }
        }
    }

    /**
     * Example: "Mozilla/5.0 (Linux; Android 13; X; wv) AppleWebKit/537.36 Version/4.0 Chrome/120.0
     * Mobile" loses "; wv" and "Version/4.0 ". If stripping leaves nothing, the raw string is
     * kept.
     */
    private fun chromeUserAgent(raw: String?): String {
        val base = raw.orEmpty()
        val stripped = base
            .replace("; wv", "")
            .replace(Regex("Version/\\d+\\.\\d+\\s*"), "")
            .trim()
        return stripped.ifBlank { base }
    }

    private fun recoverBlankPaymentPage(view: WebView?, url: String?) {
        if (blankReloadTried) return
        // Prefers the URL reported by the callback and falls back to the view's current URL.
        val pageUrl = url ?: view?.url.orEmpty()
        // Only an empty or about:blank result triggers the one-time reload of the stored payment
        // URL.
        if (pageUrl.isBlank() || pageUrl == "about:blank") {
            val target = paymentUrl.orEmpty()
            if (target.isNotBlank()) {
                blankReloadTried = true
                view?.loadUrl(target)
            }
        }
    }

    /**
     * Does nothing when no payment URL is known, leaving the current view state as it is.
     */
    private fun reloadPaymentPage() {
        val url = paymentUrl.orEmpty()
        if (url.isNotBlank()) {
            binding.web.visibility = View.VISIBLE
            binding.waitingPanel.visibility = View.GONE
            binding.loading.visibility = View.VISIBLE
            binding.web.loadUrl(url)
        }
    }

    private fun restorePaymentPage(savedInstanceState: Bundle?) {
        binding.waitingPanel.visibility = View.GONE
        binding.web.visibility = View.VISIBLE

        // If restoreState brought back a real page, that page is kept as is, which avoids
        // reloading a checkout the user may be partway through.
        if (savedInstanceState != null) {
            binding.web.restoreState(savedInstanceState)
            if (!binding.web.url.isNullOrBlank() && binding.web.url != "about:blank") {
                binding.loading.visibility = View.GONE
                return
            }
        }

        // With no usable URL the waiting panel is shown instead of an empty WebView.
        paymentUrl?.takeIf { it.isNotBlank() }?.let(::openPayment) ?: run {
            binding.web.visibility = View.GONE
            binding.waitingPanel.visibility = View.VISIBLE
        }
    }

    /**
     * Returns false for blank, unparseable, schemeless, http or https URLs so the WebView loads
     * them. Every other scheme is handed to the system and reported as handled, even when
     * launching fails.
     */
    internal fun handleExternalScheme(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase() ?: return false

        if (scheme == "http" || scheme == "https") {
            return false
        }

        try {
            if (scheme == "intent") {
                // parseUri can throw on a malformed intent URI; that lands in the catch below and
                // shows the error toast.
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                val launched = runCatching { startActivity(intent) }.isSuccess
                if (!launched) {
                    val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                    if (!fallbackUrl.isNullOrBlank()) {
                        binding.web.loadUrl(fallbackUrl)
                    } else {
                        Toast.makeText(this, "Не удалось открыть банковское приложение", Toast.LENGTH_LONG).show()
                    }
                }
                return true
            }
            // A missing handler throws here and is caught below; true is still returned so the
            // WebView never tries to load a non-web scheme.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            return true
        } catch (_: Exception) {
            Toast.makeText(this, "Не удалось открыть банковское приложение", Toast.LENGTH_LONG).show()
            return true
        }
    }

    private fun startPayment(plan: String, renew: Boolean, useBalance: Boolean) {
        binding.loading.visibility = View.VISIBLE
        // Runs in lifecycleScope, so the flow is cancelled if the activity is destroyed.
        lifecycleScope.launch { startPaymentFlow(renew, plan, useBalance) }
    }

    internal fun redirectToAuth() {
        startActivity(
            Intent(this, AuthActivity::class.java)
                .putExtra(EXTRA_PLAN, plan)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
        )
        finish()
    }

    private fun handleCloseRequested() {
        // No payment yet or already paid: there is nothing to cancel.
        if (finishedOk || paymentId <= 0L) {
            finish()
            return
        }
        if (cancelInProgress) {
            return
        }
        cancelInProgress = true
        // The cancel is fire-and-forget; failures are swallowed and the activity finishes without
        // waiting for the result.
        lifecycleScope.launch {
            runCatching { Api.paymentCancel(paymentId) }
        }
        finish()
    }

    internal fun openPayment(url: String) {
        binding.waitingPanel.visibility = View.GONE
        binding.loading.visibility = View.VISIBLE
        binding.web.visibility = View.VISIBLE
        binding.web.loadUrl(url)
        Toast.makeText(this, "Оплата открыта в приложении", Toast.LENGTH_SHORT).show()
    }

    internal fun pollUntilPaid() {
        lifecycleScope.launch {
            // The block runs while the activity is at least STARTED and is cancelled when it
            // stops, so polling pauses in the background and restarts on return.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                pollUntilPaid(this)
            }
        }
    }

    /**
     * Suspending variant of the cancel in handleCloseRequested, sharing its guards and flag.
     */
    internal suspend fun cancelPendingPaymentIfNeeded() {
        if (finishedOk || paymentId <= 0L || cancelInProgress) {
            return
        }
        cancelInProgress = true
        runCatching { Api.paymentCancel(paymentId) }
    }

    internal suspend fun checkByPaymentStatus(): Boolean {
        if (paymentId <= 0L) return false
        // A missing id or a failed call returns false, leaving the caller to fall back to other
        // checks.
        val status = runCatching { Api.paymentStatus(paymentId) }.getOrNull() ?: return false
        // State is stored before the decision, so onSuccess passes the fresh expiry and flags to
        // HomeActivity.
        applySubscriptionState(
            active = status.active,
            lifetime = status.expiryMs == 0L,
            expiryMs = status.expiryMs,
            link = status.link,
            linkType = status.linkType,
            links = status.links,
        )
        val delivered = isPaymentCompletedBySubscription(
            active = status.active,
            lifetime = status.expiryMs == 0L,
            expiryMs = status.expiryMs,
        )
        // In the renew flow, paid also needs expiryMs of 0 or more; for example paid with expiryMs
        // -1 is not enough, while paid with 0 or a positive value counts.
        val paid = if (renewFlow) {
            status.paid && (status.expiryMs == 0L || status.expiryMs > 0L)
        } else {
            status.paid
        }
        if (delivered || paid) {
            onSuccess()
            return true
        }
        return false
    }

    private fun checkSubscriptionNow(showToastIfPending: Boolean) {
        lifecycleScope.launch {
            if (finishedOk) return@launch
            // The payment-status lookup is tried first; the subscription fetch runs only when it
            // does not confirm success.
            if (checkByPaymentStatus()) return@launch
            val subscription = runCatching { Api.subscription() }.getOrNull()
            if (subscription == null) {
                if (showToastIfPending) {
                    Toast.makeText(
                        this@PaymentActivity,
                        "Платёж ещё обрабатывается. Подождите 10-30 секунд.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
                return@launch
            }

            applySubscriptionState(
                active = subscription.active,
                lifetime = subscription.lifetime,
                expiryMs = subscription.expiryMs,
                link = subscription.link,
                linkType = subscription.linkType,
                links = subscription.links,
            )

            if (isPaymentCompletedBySubscription(subscription.active, subscription.lifetime, subscription.expiryMs)) {
                onSuccess()
            } else if (showToastIfPending) {
                Toast.makeText(
                    this@PaymentActivity,
                    "Платёж ещё не подтверждён. Нажмите ещё раз через несколько секунд.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * finishedOk is set before navigating, so repeated callers from polling, resume or the button
     * open HomeActivity once. CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity below this
     * screen.
     */
    internal fun onSuccess() {
        if (finishedOk) return
        finishedOk = true
        Toast.makeText(this, "Подписка активна", Toast.LENGTH_LONG).show()
        startActivity(
            Intent(this, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(HomeActivity.EXTRA_SUB_EXPIRY_MS, Session.subExpiryMs)
                .putExtra(HomeActivity.EXTRA_SUB_ACTIVE, lastKnownActive)
                .putExtra(HomeActivity.EXTRA_SUB_LIFETIME, lastKnownLifetime),
        )
        finish()
    }

    /**
     * Unlike isPaymentCompletedBySubscription, this ignores the active flag and accepts only
     * lifetime or an extended expiry, and only in the renew flow.
     */
    internal suspend fun tryRecoverSuccessfulRenew(): Boolean {
        if (!renewFlow) return false
        val subscription = runCatching { Api.subscription() }.getOrNull() ?: return false
        applySubscriptionState(
            active = subscription.active,
            lifetime = subscription.lifetime,
            expiryMs = subscription.expiryMs,
            link = subscription.link,
            linkType = subscription.linkType,
            links = subscription.links,
        )
        if (isRenewalExtended(subscription.lifetime, subscription.expiryMs)) {
            onSuccess()
            return true
        }
        return false
    }

    /**
     * Blank link or type values never overwrite stored ones. A non-empty links list replaces the
     * stored endpoints, a lone vless link is wrapped as one endpoint, and otherwise stored
     * endpoints are left alone. The expiry is always written in normalized form.
     */
    internal fun applySubscriptionState(
        active: Boolean,
        lifetime: Boolean,
        expiryMs: Long,
        link: String,
        linkType: String,
        links: List<SubscriptionEndpoint> = emptyList(),
    ) {
        val normalizedExpiryMs = normalizeExpiryMs(expiryMs)
        // Example: expiryMs 1_700_000_000 (seconds) becomes 1_700_000_000_000 ms and counts as
        // active only if that is later than the current time.
        lastKnownActive = active || lifetime || normalizedExpiryMs > System.currentTimeMillis()
        lastKnownLifetime = lifetime || normalizedExpiryMs == 0L
        if (link.isNotBlank()) Session.subLink = link
        if (linkType.isNotBlank()) Session.subLinkType = linkType
        when {
            links.isNotEmpty() -> Session.setSubscriptionLinks(links)
            link.startsWith("vless://") -> {
                Session.setSubscriptionLinks(listOf(SubscriptionEndpoint(link, "")))
            }
        }
        Session.subExpiryMs = normalizedExpiryMs
    }

    internal fun isPaymentCompletedBySubscription(
        active: Boolean,
        lifetime: Boolean,
        expiryMs: Long,
    ): Boolean {
        // A first purchase with no prior subscription succeeds on any active or lifetime result.
        // Otherwise, for example, a baseline T reported back unchanged is false and T plus 60
        // seconds is true.
        if (!renewFlow && !startedWithActiveSub) {
            return active || lifetime
        }
        return isRenewalExtended(lifetime, expiryMs)
    }

    // A renewal counts only when the expiry moved more than 30 seconds past the initial one.
    private fun isRenewalExtended(lifetime: Boolean, expiryMs: Long): Boolean {
        if (lifetime) return true
        val currentExpiry = normalizeExpiryMs(expiryMs)
        val beforeExpiry = normalizeExpiryMs(initialExpiryMs)
        // A non-positive current or baseline expiry cannot show an extension, so a baseline of 0
        // (already lifetime) only passes through the lifetime flag.
        if (currentExpiry <= 0L) return false
        if (beforeExpiry <= 0L) return false
        // Example: baseline 1_700_000_000_000 with current 1_700_000_020_000 (+20 s) is false;
        // 1_700_000_031_000 (+31 s) is true.
        return currentExpiry > beforeExpiry + 30_000L
    }

    private fun updateLanguageButton() {
        LanguageManager.applyToButton(binding.languageBtn)
    }

    // Values below 10^10 are taken as seconds and converted to milliseconds.
    internal fun normalizeExpiryMs(value: Long): Long {
        // Zero (lifetime) and negative (unknown) values pass through unchanged; 1_700_000_000
        // becomes 1_700_000_000_000, while 1_700_000_000_000 is already milliseconds and is kept.
        if (value <= 0L) return value
        return if (value < 10_000_000_000L) value * 1_000L else value
    }
}
