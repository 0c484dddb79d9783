/*
 * Runs the main screen of a VPN client. It shows subscription status, time left and traffic, lists
 * the subscription's endpoints as selectable location rows with an optional TCP ping, and turns
 * the tunnel on and off through VpnController. Subscription data comes from Api.subscription() (on
 * create, on resume, on manual refresh and before each connect) or from launch intent extras, and
 * cacheSubscription writes it into Session and redraws. When the server cannot be reached,
 * renderSubscriptionFromCache redraws from Session alone. lastSubActive and hasLifetimeSub mirror
 * Session and decide whether the buy button, actions card, location list and connect button are
 * shown. Network work runs in lifecycleScope coroutines, so it ends when the activity is
 * destroyed.
 */
package pro.zenrobex.connectvpn.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.zenrobex.connectvpn.R
import pro.zenrobex.connectvpn.data.Api
import pro.zenrobex.connectvpn.data.Session
import pro.zenrobex.connectvpn.data.SubscriptionEndpoint
import pro.zenrobex.connectvpn.data.logout
import pro.zenrobex.connectvpn.data.subscription
import pro.zenrobex.connectvpn.databinding.ActivityHomeBinding
import pro.zenrobex.connectvpn.update.AppUpdater
import pro.zenrobex.connectvpn.vpn.VpnController
import pro.zenrobex.connectvpn.vpn.VpnState
import pro.zenrobex.connectvpn.vpn.XrayCore
import pro.zenrobex.connectvpn.widget.ConnectVpnWidgetUpdater

class HomeActivity : AppCompatActivity() {
    companion object {
        /**
         * Intent extra keys read by applySubscriptionFromIntent; the expiry key must be present
         * for any of the three to be used.
         */
        const val EXTRA_SUB_ACTIVE = "extra_sub_active"
        const val EXTRA_SUB_LIFETIME = "extra_sub_lifetime"
        const val EXTRA_SUB_EXPIRY_MS = "extra_sub_expiry_ms"
    }

    internal lateinit var binding: ActivityHomeBinding
    /**
     * True when the subscription never expires (expiry 0 in the cached form); it hides the renew
     * entry and the buy button.
     */
    internal var hasLifetimeSub: Boolean = false
    /**
     * Last known activity of the subscription. It gates the location list, the actions card and
     * starting a connection.
     */
    internal var lastSubActive: Boolean = false
    /**
     * Blocks overlapping manual refreshes until the running request has finished, whether it
     * succeeded or failed.
     */
    private var isManualRefreshing: Boolean = false
    /**
     * While true, rows with no result yet show "…", and checkLocationPings ignores further taps.
     */
    private var pingInProgress = false
    /**
     * The pre-connect server check started by toggleVpn, kept so a second tap can see that one is
     * still running.
     */
    private var connectCheck: Job? = null
    internal var availableLinks: List<SubscriptionEndpoint> = emptyList()
    /**
     * Maps an endpoint link to its connect time in ms, or to null when the attempt failed. A
     * missing key means the link has not been measured, and the row then hides its ping.
     */
    private val locationPings = linkedMapOf<String, Int?>()

    /**
     * Registered as a field because an activity-result launcher must be created before the
     * activity is started. Only a granted VPN consent starts the tunnel; a cancelled dialog does
     * nothing.
     */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == RESULT_OK) VpnController.start(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.menuBtn.setOnClickListener { v -> showOverflowMenu(v) }
        binding.connectBtn.setOnClickListener { toggleVpn() }
        binding.buyBtn.setOnClickListener { openRenew() }
        binding.languageBtn.setOnClickListener { LanguageManager.showPicker(this) }
        binding.refreshBtn.setOnClickListener { manualRefreshSubscription() }
        binding.pingBtn.setOnClickListener { checkLocationPings() }

        // Intent extras are applied before the cache render so that the expiry they carry is
        // already in Session when the screen is first drawn.
        applySubscriptionFromIntent(intent)
        updateLanguageButton()
        SupportDialog.prefetch(this)
        renderSubscriptionFromCache()
        // The state observer is started before the network refresh, so the button shows the
        // current tunnel state even if the request is slow.
        observeState()
        refreshSubscription()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return the new extras and not the ones the
        // activity was first launched with.
        setIntent(intent)
        applySubscriptionFromIntent(intent)
        renderSubscriptionFromCache()
    }

    private fun showOverflowMenu(anchor: View) {
        val popup = PopupMenu(this, anchor, 0, 0, R.style.Widget_ConnectVPN_PopupMenu)
        popup.menuInflater.inflate(R.menu.home_menu, popup.menu)
        popup.menu.findItem(R.id.action_renew)?.let { item ->
            item.isVisible = !hasLifetimeSub
            item.setTitle(if (lastSubActive) R.string.renew else R.string.buy_subscription)
        }
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_renew -> if (!hasLifetimeSub) openRenew()
                R.id.action_invite -> startActivity(Intent(this, InviteActivity::class.java))
                R.id.action_promo -> startActivity(PromoActivity.intent(this))
                R.id.action_balance -> startActivity(Intent(this, BalanceActivity::class.java))
                R.id.action_split_tunnel -> startActivity(Intent(this, SplitTunnelActivity::class.java))
                R.id.action_settings -> startActivity(Intent(this, SettingsActivity::class.java))
                R.id.action_support -> startActivity(Intent(this, TicketsActivity::class.java))
                R.id.action_logout -> logout()
                else -> return@setOnMenuItemClickListener false
            }
            // Returning true marks the item as handled. Unknown ids fall through to false so the
            // default menu handling still applies.
            true
        }
        popup.show()
    }

    private fun cacheSubscription(
        active: Boolean,
        lifetime: Boolean,
        expiryMs: Long,
        link: String,
        linkType: String,
        links: List<SubscriptionEndpoint>,
        usedBytes: Long = Session.trafficUsedBytes,
        totalBytes: Long = Session.trafficLimitBytes,
        preserveSelectedLocation: Boolean = false,
    ) {
        // The old selection and its endpoint are read before setSubscriptionLinks replaces the
        // stored list, because the lookup needs the previous list.
        val selectedBeforeUpdate = Session.selectedSubLink
        val previousSelectedEndpoint = Session.subscriptionLinks()
            .firstOrNull { it.link == selectedBeforeUpdate }
        // Blank link or type values keep the cached ones, so a partial server reply does not wipe
        // a key that is still usable.
        if (link.isNotBlank()) Session.subLink = link
        if (linkType.isNotBlank()) Session.subLinkType = linkType
        Session.subExpiryMs = expiryMs
        lastSubActive = active
        hasLifetimeSub = lifetime
        // A negative byte count means no value was supplied, and the stored counter is kept. Zero
        // is stored, and for the limit it means unlimited.
        if (usedBytes >= 0L) Session.trafficUsedBytes = usedBytes
        if (totalBytes >= 0L) Session.trafficLimitBytes = totalBytes
        // The server's list wins. If it is empty, a bare vless link becomes a one-entry list;
        // otherwise nothing changes and the stored list stays as it was.
        val merged = when {
            links.isNotEmpty() -> links
            link.startsWith("vless://") -> listOf(SubscriptionEndpoint(link = link, label = ""))
            else -> emptyList()
        }
        if (merged.isNotEmpty()) {
            // Duplicates are compared by trimmed link, and the first occurrence keeps its label.
            var normalizedMerged = merged.distinctBy { it.link.trim() }
            var selectedAfterUpdate: String? = null
            // The selection is carried over only when it pointed at an endpoint in the old list. A
            // link chosen outside that list is left in Session untouched.
            if (preserveSelectedLocation && !selectedBeforeUpdate.isNullOrBlank() && previousSelectedEndpoint != null) {
                val selectedIdentity = endpointIdentity(previousSelectedEndpoint)
                val matchedByLink =
                    normalizedMerged.firstOrNull { it.link == selectedBeforeUpdate }
                val matchedByIdentity =
                    normalizedMerged.firstOrNull { endpointIdentity(it) == selectedIdentity }
                // If the chosen location vanished from the new list, it is appended so the user's
                // choice stays visible and selectable.
                if (matchedByLink == null && matchedByIdentity == null) {
                    normalizedMerged = normalizedMerged + previousSelectedEndpoint
                }
                selectedAfterUpdate = matchedByLink?.link ?: matchedByIdentity?.link ?: selectedBeforeUpdate
            }
            Session.setSubscriptionLinks(normalizedMerged)
            if (!selectedAfterUpdate.isNullOrBlank()) {
                Session.selectedSubLink = selectedAfterUpdate
            }
        }
        refreshLocationUi()
        updateActionUi()
    }

    /**
     * Rebuilds every row from Session on each call. The list is hidden when the subscription is
     * inactive or has no endpoints.
     */
    private fun refreshLocationUi() {
        availableLinks = Session.subscriptionLinks()
        val show = lastSubActive && availableLinks.isNotEmpty()
        binding.locationsList.visibility = if (show) View.VISIBLE else View.GONE
        binding.locationsList.removeAllViews()
        if (!show) return

        val inflater = LayoutInflater.from(this)
        availableLinks.forEachIndexed { index, endpoint ->
            val sanitizedLabel = sanitizeLocationLabel(endpoint.label)
            val title = if (sanitizedLabel.isNotBlank()) {
                sanitizedLabel
            } else {
                // Positions are numbered from 1 for the fallback label, so the third unlabeled
                // endpoint becomes item 3.
                deriveLocationLabel(endpoint.link, index + 1)
            }
            val row = inflater.inflate(R.layout.item_location, binding.locationsList, false)
            bindLocationRow(row, endpoint, title, index)
            binding.locationsList.addView(row)
        }
    }

    private fun bindLocationRow(row: View, endpoint: SubscriptionEndpoint, title: String, index: Int) {
        // With no stored selection, the first row is drawn as selected.
        val selected = endpoint.link == Session.selectedSubLink ||
                (Session.selectedSubLink.isNullOrBlank() && index == 0)
        val flagView = row.findViewById<TextView>(R.id.location_flag)
        val titleView = row.findViewById<TextView>(R.id.location_title)
        val protocolView = row.findViewById<TextView>(R.id.location_protocol)
        val pingView = row.findViewById<TextView>(R.id.location_ping)
        val (flag, cleanTitle) = splitFlagAndTitle(title)
        flagView.text = flag
        titleView.text = cleanTitle
        val protocol = protocolLabel(endpoint.link)
        protocolView.text = protocol
        protocolView.visibility = if (protocol.isBlank()) View.GONE else View.VISIBLE
        row.setBackgroundResource(
            if (selected) R.drawable.bg_location_row_selected else R.drawable.bg_location_row
        )

        // Three ping states: a measurement still running with no result shows "…", a stored result
        // shows ms or the timeout text, and an unmeasured row hides the field.
        when {
            pingInProgress && !locationPings.containsKey(endpoint.link) -> {
                pingView.text = "…"
                pingView.visibility = View.VISIBLE
            }
            locationPings.containsKey(endpoint.link) -> {
                val pingMs = locationPings[endpoint.link]
                pingView.text = if (pingMs != null) {
                    "● " + getString(R.string.location_ping_ms, pingMs)
                } else {
                    getString(R.string.location_ping_timeout)
                }
                pingView.visibility = View.VISIBLE
            }
            else -> pingView.visibility = View.GONE
        }
        row.setOnClickListener { selectLocation(endpoint) }
    }

    private fun selectLocation(selected: SubscriptionEndpoint) {
        // Tapping the row that is already selected does nothing, which avoids a redraw and a
        // repeated hint.
        if (Session.selectedSubLink == selected.link) return
        Session.selectedSubLink = selected.link
        refreshLocationUi()
        // Changing the location does not touch a running tunnel; it only tells the user to
        // reconnect.
        if (VpnController.state.value == VpnState.CONNECTED) {
            Toast.makeText(this, getString(R.string.location_reconnect_hint), Toast.LENGTH_SHORT).show()
        }
    }

    private fun deriveLocationLabel(link: String, index: Int): String {
        val fromFragment = runCatching {
            val uri = Uri.parse(link)
            Uri.decode(uri.fragment?.trim().orEmpty())
        }.getOrElse { "" }.let(::sanitizeLocationLabel)
        if (fromFragment.isNotBlank()) return fromFragment

        val fromHost = runCatching {
            Uri.parse(link).host?.trim().orEmpty()
        }.getOrDefault("")
        if (fromHost.isNotBlank()) return fromHost

        return getString(R.string.location_item_fallback, index)
    }

    /**
     * Strips a trailing app/site tag and stray separators. Example: "Germany-app_ab12" becomes
     * "Germany"; "Finland" is unchanged.
     */
    private fun sanitizeLocationLabel(raw: String): String {
        if (raw.isBlank()) return ""
        return raw.trim()
            .replace(Regex("[\\s_-]+(?:app|site)_[a-z0-9]+$", RegexOption.IGNORE_CASE), "")
            .trim('-', '_', ' ')
    }

    private fun protocolLabel(link: String): String {
        val uri = runCatching { Uri.parse(link) }.getOrNull() ?: return ""
        val protocol = uri.scheme?.uppercase(Locale.ROOT).orEmpty()
        val network = uri.getQueryParameter("type")?.uppercase(Locale.ROOT).orEmpty()
        val security = uri.getQueryParameter("security")?.uppercase(Locale.ROOT).orEmpty()
        return listOf(protocol, network, security)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
    }

    /**
     * Splits a title into a flag glyph and text. "🇩🇪 Frankfurt" gives ("🇩🇪", "Frankfurt").
     * "Frankfurt" with no leading flag gets a flag guessed from the text, here the globe, and
     * keeps its whole text.
     */
    private fun splitFlagAndTitle(raw: String): Pair<String, String> {
        val trimmed = raw.trim()
        // A blank title gets the globe glyph and is returned as it was given.
        if (trimmed.isEmpty()) return "🌐" to raw

        // Code points are used because flag emoji are outside the 16-bit range; a String.length
        // index would split their surrogate pairs.
        val codePoints = trimmed.codePoints().toArray()
        val emojiEnd = when {
            // Two regional-indicator code points in a row form one country flag, so both are taken
            // as the flag.
            codePoints.size >= 2 &&
                isRegionalIndicator(codePoints[0]) &&
                isRegionalIndicator(codePoints[1]) -> 2
            codePoints.isNotEmpty() && isStandaloneFlagEmoji(codePoints[0]) -> 1
            else -> 0
        }
        val flag = if (emojiEnd > 0) {
            String(codePoints, 0, emojiEnd)
        } else {
            flagForLabel(trimmed)
        }
        val rest = if (emojiEnd > 0) {
            var index = emojiEnd
            while (index < codePoints.size && Character.isWhitespace(codePoints[index])) index++
            if (index < codePoints.size) String(codePoints, index, codePoints.size - index).trim() else ""
        } else {
            trimmed
        }
        // If the title held only a flag, the text part falls back to the full trimmed title, so
        // the title view is never empty.
        return flag to rest.ifBlank { trimmed }
    }

    /**
     * Keyword match on the lowercased label, checked top to bottom, so the first match wins.
     * "united" alone means the US, but "united kingdom" is excluded there and reaches the British
     * branch.
     */
    private fun flagForLabel(label: String): String {
        val value = label.lowercase(Locale.ROOT)
        fun has(vararg tokens: String) = tokens.any(value::contains)
        return when {
            has("deutsch", "german", "germany", "герман") -> "🇩🇪"
            has("usa", "america", "сша") || (has("united") && !has("united kingdom")) -> "🇺🇸"
            has("nether", "holland", "голланд") -> "🇳🇱"
            has("finland", "финл") -> "🇫🇮"
            has("france", "франц") -> "🇫🇷"
            has("britain", "united kingdom", "london", "britain", "англия") -> "🇬🇧"
            has("turkey", "турц") -> "🇹🇷"
            has("sweden", "швец") -> "🇸🇪"
            has("poland", "польш") -> "🇵🇱"
            has("spain", "испан") -> "🇪🇸"
            has("italy", "итал") -> "🇮🇹"
            has("canada", "канад") -> "🇨🇦"
            has("japan", "япон") -> "🇯🇵"
            has("korea", "коре") -> "🇰🇷"
            has("singapore", "сингапур") -> "🇸🇬"
            has("latvia", "латви") -> "🇱🇻"
            has("lithuania", "литва") -> "🇱🇹"
            has("estonia", "эстон") -> "🇪🇪"
            has("austria", "австр") -> "🇦🇹"
            has("swiss", "швейц") -> "🇨🇭"
            else -> "🌐"
        }
    }

    /**
     * The 26 regional-indicator letters, which are used in pairs to form country flags.
     */
    private fun isRegionalIndicator(codePoint: Int): Boolean =
        codePoint in 0x1F1E6..0x1F1FF

    private fun isStandaloneFlagEmoji(codePoint: Int): Boolean = when (codePoint) {
        0x1F6A9, // 🚩
        0x1F30F, // 🌏
        0x1F30E, // 🌎
        0x1F30D, // 🌍
        0x1F310, // 🌐
        0x1F3F3, // 🏳
        0x1F3F4, // 🏴
        -> true
        else -> false
    }

    /**
     * A key for recognising the same location after its link changes. The sources are tried in
     * order: cleaned label, then link fragment, then host, all lowercased, and finally the raw
     * link, so the key is never blank.
     */
    private fun endpointIdentity(endpoint: SubscriptionEndpoint): String {
        val label = sanitizeLocationLabel(endpoint.label).lowercase(Locale.ROOT)
        if (label.isNotBlank()) return label

        val fragment = runCatching {
            Uri.parse(endpoint.link).fragment?.trim().orEmpty()
        }.getOrElse { "" }.let(Uri::decode).let(::sanitizeLocationLabel).lowercase(Locale.ROOT)
        if (fragment.isNotBlank()) return fragment

        val host = runCatching {
            Uri.parse(endpoint.link).host?.trim()?.lowercase(Locale.ROOT).orEmpty()
        }.getOrDefault("")
        if (host.isNotBlank()) return host

        return "link:${endpoint.link.trim()}"
    }
    private fun openRenew(renewFlowOverride: Boolean? = null) {
        // The renew flow is used when the subscription is active or any expiry has been recorded;
        // -1 is the only value treated as never having had a subscription.
        val renewFlow = renewFlowOverride ?: (lastSubActive || Session.subExpiryMs != -1L)
        startActivity(Intent(this, RenewActivity::class.java).putExtra(RenewActivity.EXTRA_RENEW_FLOW, renewFlow))
    }

    private fun toggleVpn() {
        // A running tunnel can always be stopped, even after the subscription has run out.
        if (!lastSubActive && VpnController.state.value != VpnState.CONNECTED) {
            val expiredHint = Session.subExpiryMs != -1L
            Toast.makeText(
                this,
                getString(if (expiredHint) R.string.subscription_expired_hint else R.string.no_subscription),
                Toast.LENGTH_LONG,
            ).show()
            openRenew()
            return
        }

        // Stopping needs no server check, so a connected tunnel is stopped at once.
        if (VpnController.state.value == VpnState.CONNECTED) {
            VpnController.stop(this)
            return
        }

        // Taps during CONNECTING are refused, so no second start or stop overlaps the one in
        // progress.
        if (VpnController.state.value == VpnState.CONNECTING) {
            Toast.makeText(this, "Подключение/отключение ещё выполняется, подождите…", Toast.LENGTH_SHORT).show()
            return
        }

        // A second tap while the check below is still running is ignored, so only one flow starts.
        if (connectCheck?.isActive == true) return

        // Before connecting, verify with server the subscription is still valid.
        connectCheck = lifecycleScope.launch {
            val sub = runCatching { Api.subscription() }.getOrNull()
            // A fresh active reply with a key is saved, and the connection then uses the newest
            // endpoint list and selection.
            if (sub != null && sub.active && sub.link.isNotBlank()) {
                cacheSubscription(
                    active = sub.active,
                    lifetime = sub.lifetime,
                    expiryMs = sub.expiryMs,
                    link = sub.link,
                    linkType = sub.linkType,
                    links = sub.links,
                    usedBytes = sub.usedBytes,
                    totalBytes = sub.totalBytes,
                    preserveSelectedLocation = true,
                )
            } else if (!Session.hasActiveSubscriptionCached() || Session.subLink.isNullOrBlank()) {
                Toast.makeText(
                    this@HomeActivity,
                    "Подписка не активна или ключ не получен. Обновите подписку.",
                    Toast.LENGTH_LONG,
                ).show()
                return@launch
            } else {
                delay(600)
            }

            // Checked after the subscription so the user hears about subscription problems first.
            if (!XrayCore.isAvailable()) {
                Toast.makeText(
                    this@HomeActivity,
                    "В этой сборке не подключено VPN-ядро (libv2ray). Реальное подключение недоступно.",
                    Toast.LENGTH_LONG,
                ).show()
                return@launch
            }

            // VpnService.prepare returns an intent when the user still has to grant VPN consent,
            // and null when it was already granted; in that case the tunnel starts directly.
            val intent = VpnService.prepare(this@HomeActivity)
            if (intent != null) vpnPermission.launch(intent) else VpnController.start(this@HomeActivity)
        }
    }
    private fun observeState() {
        lifecycleScope.launch {
            // Collection and the time-left ticker run only while started and restart on return,
            // which redraws the current state.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                observeState(this@HomeActivity)
            }
        }
    }

    /**
     * Background refresh on create and resume. On failure it redraws from the cache and shows
     * nothing, unlike the manual refresh, which reports errors.
     */
    private fun refreshSubscription() {
        lifecycleScope.launch {
            val sub = runCatching { Api.subscription() }.getOrNull()
            if (sub != null) {
                cacheSubscription(
                    active = sub.active,
                    lifetime = sub.lifetime,
                    expiryMs = sub.expiryMs,
                    link = sub.link,
                    linkType = sub.linkType,
                    links = sub.links,
                    usedBytes = sub.usedBytes,
                    totalBytes = sub.totalBytes,
                    preserveSelectedLocation = true,
                )
                binding.timeLeft.text = formatSubscriptionMeta(sub.active, sub.lifetime, sub.expiryMs)
            } else {
                renderSubscriptionFromCache()
            }
        }
    }

    private fun manualRefreshSubscription() {
        if (isManualRefreshing) return
        isManualRefreshing = true
        binding.refreshBtn.isEnabled = false
        // The spin only gives feedback; the disabled button together with the flag is what
        // prevents concurrent refreshes.
        binding.refreshBtn.animate().rotationBy(360f).setDuration(500).start()

        lifecycleScope.launch {
            val sub = runCatching { Api.subscription() }.getOrNull()
            if (sub != null) {
                cacheSubscription(
                    active = sub.active,
                    lifetime = sub.lifetime,
                    expiryMs = sub.expiryMs,
                    link = sub.link,
                    linkType = sub.linkType,
                    links = sub.links,
                    usedBytes = sub.usedBytes,
                    totalBytes = sub.totalBytes,
                    preserveSelectedLocation = true,
                )
                binding.timeLeft.text = formatSubscriptionMeta(sub.active, sub.lifetime, sub.expiryMs)
                Toast.makeText(this@HomeActivity, getString(R.string.subscription_updated), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this@HomeActivity, getString(R.string.server_connection_error), Toast.LENGTH_SHORT).show()
            }
            // The flag and the button are reset after both branches, so a failed request does not
            // leave the button disabled.
            isManualRefreshing = false
            binding.refreshBtn.isEnabled = true
        }
    }

    private fun checkLocationPings() {
        // Nothing is measured while a run is active or when there are no endpoints.
        if (pingInProgress || availableLinks.isEmpty()) return

        pingInProgress = true
        binding.pingBtn.isEnabled = false
        binding.pingBtn.animate().rotationBy(360f).setDuration(400).start()
        // Old results are cleared and the rows are redrawn first, so every row shows "…" while the
        // run goes on.
        locationPings.clear()
        refreshLocationUi()

        lifecycleScope.launch {
            // Endpoints are measured concurrently. Each connect waits at most 1.5 s, but the name
            // lookup in InetSocketAddress happens before that limit applies.
            val results = withContext(Dispatchers.IO) { pingAllEndpoints(this@HomeActivity) }
            // Results are written back on the main thread after the IO block returns, then the
            // rows are redrawn with them.
            results.forEach { (link, ping) -> locationPings[link] = ping }
            pingInProgress = false
            binding.pingBtn.isEnabled = true
            refreshLocationUi()
        }
    }

    /**
     * Returns the TCP connect time to the link's host in ms, or null. Blocking socket I/O, so it
     * must run off the main thread, as checkLocationPings does.
     */
    internal fun measureEndpointPing(link: String): Int? {
        val uri = runCatching { Uri.parse(link) }.getOrNull() ?: return null
        val host = uri.host?.trim().orEmpty()
        if (host.isEmpty()) return null
        val port = when {
            uri.port > 0 -> uri.port
            uri.scheme.equals("http", ignoreCase = true) -> 80
            else -> 443
        }
        // Any failure, whether timeout, refused or unresolvable host, becomes null and shows as
        // the timeout text.
        return runCatching {
            val started = SystemClock.elapsedRealtime()
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 1_500)
            }
            (SystemClock.elapsedRealtime() - started).toInt().coerceAtLeast(1)
        }.getOrNull()
    }
    /**
     * Rebuilds the flags from Session alone, without a network call: expiry 0 is read as lifetime,
     * and activity comes from the cached check.
     */
    private fun renderSubscriptionFromCache() {
        hasLifetimeSub = Session.subExpiryMs == 0L
        lastSubActive = Session.hasActiveSubscriptionCached()
        refreshLocationUi()
        updateActionUi()
        binding.timeLeft.text = formatSubscriptionMeta(lastSubActive, hasLifetimeSub, Session.subExpiryMs)
    }

    private fun applySubscriptionFromIntent(intent: Intent?) {
        // Extras are used only when the expiry key is present. Missing lifetime or active values
        // are derived from the expiry.
        if (intent == null || !intent.hasExtra(EXTRA_SUB_EXPIRY_MS)) return
        val expiry = intent.getLongExtra(EXTRA_SUB_EXPIRY_MS, Session.subExpiryMs)
        val lifetime = intent.getBooleanExtra(EXTRA_SUB_LIFETIME, expiry == 0L)
        // Example: an expiry one day ahead with no active extra gives active = true; an expiry of
        // 0 gives lifetime, and therefore active.
        val active = intent.getBooleanExtra(EXTRA_SUB_ACTIVE, lifetime || expiry > System.currentTimeMillis())
        Session.subExpiryMs = expiry
        hasLifetimeSub = lifetime
        lastSubActive = active
        refreshLocationUi()
        updateActionUi()
    }

    /**
     * Lifetime wins over the active flag, and an expiry already in the past reads as no
     * subscription even if active is true.
     */
    private fun formatTimeLeft(active: Boolean, lifetime: Boolean, expiryMs: Long): String {
        if (lifetime) return getString(R.string.lifetime_active)
        if (!active) return getString(R.string.no_subscription)

        val diff = expiryMs - System.currentTimeMillis()
        if (diff <= 0) return getString(R.string.no_subscription)

        val hourMs = TimeUnit.HOURS.toMillis(1)
        return if (diff < hourMs) {
            // Under an hour the minutes are rounded up with a minimum of 1. Example: 61 s left
            // shows 2 minutes, and 59 min 30 s shows 60.
            val minutes = ceil(diff / 60000.0).toInt().coerceAtLeast(1)
            "$minutes мин."
        } else {
            // From one hour up, the remaining minutes are dropped. Example: 26 h 30 min shows 1
            // day and 2 hours, and 5 h 10 min shows 5 hours.
            val days = TimeUnit.MILLISECONDS.toDays(diff)
            val hours = TimeUnit.MILLISECONDS.toHours(diff) % 24
            (if (days > 0) "$days дн. " else "") + "${hours} ч."
        }
    }

    internal fun formatSubscriptionMeta(active: Boolean, lifetime: Boolean, expiryMs: Long): String {
        val left = formatTimeLeft(active, lifetime, expiryMs)
        // Only timed, active subscriptions with a positive expiry get the absolute end date; the
        // other cases return the short text alone.
        if (lifetime || !active || expiryMs <= 0L) return left

        val date = SimpleDateFormat("dd.MM.yy, HH:mm", Locale.getDefault()).format(Date(expiryMs))
        return getString(R.string.subscription_until_left, date, left)
    }

    /**
     * A negative limit reads as unknown and zero as unlimited. The used value goes through
     * formatBytes, which has its own unknown case.
     */
    private fun formatTraffic(): String {
        val used = formatBytes(Session.trafficUsedBytes)
        val total = when {
            Session.trafficLimitBytes < 0L -> getString(R.string.traffic_unknown)
            Session.trafficLimitBytes == 0L -> getString(R.string.traffic_unlimited)
            else -> formatBytes(Session.trafficLimitBytes)
        }
        return getString(R.string.traffic_line, used, total)
    }

    /**
     * Binary units. Example: 1_572_864 bytes gives 1.5 MB with one decimal; kilobytes show no
     * decimals, and values under 1024 show plain bytes.
     */
    private fun formatBytes(bytes: Long): String {
        if (bytes < 0L) return getString(R.string.traffic_unknown)
        val locale = Locale.getDefault()
        val kb = 1024.0
        val mb = kb * 1024
        val gb = mb * 1024
        return when {
            bytes >= gb -> String.format(locale, "%.1f %s", bytes / gb, getString(R.string.unit_gb))
            bytes >= mb -> String.format(locale, "%.1f %s", bytes / mb, getString(R.string.unit_mb))
            bytes >= kb -> String.format(locale, "%.0f %s", bytes / kb, getString(R.string.unit_kb))
            else -> "$bytes ${getString(R.string.unit_b)}"
        }
    }

    private fun logout() {
        lifecycleScope.launch {
            // A failed server logout is ignored, so local sign-out always continues.
            runCatching { Api.logout() }
            VpnController.stop(this@HomeActivity)
            Session.clear()
            ConnectVpnWidgetUpdater.updateAll(this@HomeActivity, false)
            // Clearing the task removes this screen from the back stack, so Back cannot return to
            // a signed-out home screen.
            startActivity(Intent(this@HomeActivity, PlansActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        updateLanguageButton()
        // Cached values are drawn before the network refresh, so returning from renew or settings
        // shows stored changes at once.
        renderSubscriptionFromCache()
        refreshSubscription()
        // Errors from the pending-install resume are swallowed so they cannot crash the screen on
        // resume.
        runCatching { AppUpdater.resumePendingInstall(this) }
    }

    private fun updateLanguageButton() {
        LanguageManager.applyToButton(binding.languageBtn)
    }

    private fun updateActionUi() {
        // The buy button appears only without an active or lifetime subscription. Its text is
        // "renew" once any expiry has been recorded.
        val showBuy = !lastSubActive && !hasLifetimeSub
        binding.buyBtn.visibility = if (showBuy) View.VISIBLE else View.GONE
        if (showBuy) {
            binding.buyBtn.setText(if (Session.subExpiryMs != -1L) R.string.renew else R.string.buy_subscription)
        }
        binding.actionsCard.visibility = if (lastSubActive) View.VISIBLE else View.GONE
        binding.trafficText.text = formatTraffic()
        binding.timeLeft.text = formatSubscriptionMeta(lastSubActive, hasLifetimeSub, Session.subExpiryMs)
        // Ends by redrawing the connect button, because whether it is enabled depends on
        // lastSubActive, which the caller may just have changed.
        renderConnectionState(VpnController.state.value)
    }

    internal fun renderConnectionState(state: VpnState) {
        when (state) {
            VpnState.CONNECTED -> {
                binding.status.setText(R.string.connected)
                binding.status.setTextColor(ContextCompat.getColor(this, R.color.fuchsia_300))
                binding.connectBtn.setBackgroundResource(R.drawable.bg_connect_toggle_on)
                binding.connectBtn.iconTint = ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.fuchsia_300),
                )
                binding.connectBtn.contentDescription = getString(R.string.disconnect)
            }
            VpnState.CONNECTING -> {
                binding.status.text = "…"
                binding.status.setTextColor(ContextCompat.getColor(this, R.color.text_muted))
                binding.connectBtn.setBackgroundResource(R.drawable.bg_connect_toggle_off)
                binding.connectBtn.iconTint = ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.text_muted),
                )
                binding.connectBtn.contentDescription = getString(R.string.connect)
            }
            VpnState.DISCONNECTED -> {
                binding.status.setText(R.string.tap_to_connect)
                binding.status.setTextColor(ContextCompat.getColor(this, R.color.text_muted))
                binding.connectBtn.setBackgroundResource(R.drawable.bg_connect_toggle_off)
                binding.connectBtn.iconTint = ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.text_muted),
                )
                binding.connectBtn.contentDescription = getString(R.string.connect)
            }
        }
        // A connected tunnel keeps the button enabled even without an active subscription, so it
        // can still be stopped; otherwise the button is dimmed to 75%.
        val canToggle = lastSubActive || state == VpnState.CONNECTED
        binding.connectBtn.isEnabled = canToggle
        binding.connectBtn.alpha = if (canToggle) 1f else 0.75f
    }
}
