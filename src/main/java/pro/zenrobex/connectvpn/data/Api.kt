/*
 * Wraps the server's JSON HTTP API: it builds requests, reads response bodies as JSON, turns error
 * bodies into ApiException and parses users, support tickets, traffic figures and subscription
 * links into model objects. Requests from reqBuilder carry device headers and the bearer token
 * kept in Session, which saveToken sets. parseUser copies profile fields back into Session and
 * refreshes widgets, so each parsed profile also updates shared app state. resolveTraffic can make
 * a blocking network call, so it belongs on a background dispatcher.
 */
package pro.zenrobex.connectvpn.data

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

import pro.zenrobex.connectvpn.ConnectApp
import pro.zenrobex.connectvpn.widget.ConnectVpnWidgetUpdater

/** Facade over the site's HTTP API. */
object Api {

    /**
     * One shared client with a 20-second connect timeout and a 30-second read timeout, also used
     * for the direct subscription-link request in fetchSubscriptionUserinfo.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** The system property `connectvpn.server` points the app at another server (see README). */
    private val baseUrl: String get() = (System.getProperty("connectvpn.server") ?: "https://api.example").trimEnd('/')

    internal fun reqBuilder(path: String): Request.Builder {
        val b = Request.Builder()
            .url(baseUrl + path)
            .header("Accept", "application/json")
            .header("X-Platform", "mobile")
            .header("X-Device-Id", DeviceIdentity.id())
            .header("X-Device-Name", DeviceIdentity.name())
        // The Authorization header is added only when Session holds a token, so requests made
        // before saveToken go out without it.
        Session.token?.let { b.header("Authorization", "Bearer $it") }
        return b
    }

    /**
     * A missing or blank body becomes an empty JSONObject so callers can use opt* lookups safely;
     * a non-blank body that is not a JSON object makes the constructor throw.
     */
    internal fun body(resp: Response): JSONObject =
        (resp.body?.string() ?: "").let { if (it.isBlank()) JSONObject() else JSONObject(it) }

    /**
     * The message is chosen in a fixed priority order. For example, a 401 with body {} has no
     * error code, so the message is the not-authorized text; a body of {"error":"x"} with no
     * message yields "x". The server's error code is also kept on the exception.
     */
    internal fun apiError(resp: Response, o: JSONObject, fallback: String): ApiException {
        val code = o.optString("error").ifBlank { null }
        val msg = when {
            code == "wrong_password" -> o.optString("message", "Неверный пароль.")
            resp.code == 401 && code == null -> "Не авторизован"
            o.has("message") -> o.optString("message", fallback)
            code != null -> code
            else -> o.firstError(fallback)
        }
        return ApiException(msg, resp.code, code)
    }

    /**
     * A blank or missing token throws before Session is touched, so any earlier token stays in
     * place.
     */
    internal fun saveToken(o: JSONObject) {
        val token = o.optString("token").trim()
        if (token.isBlank()) throw ApiException("Сервер не выдал токен авторизации")
        Session.token = token
    }

    /**
     * A null array gives an empty list; every element must be an object, or getJSONObject throws.
     */
    internal fun parseTickets(arr: JSONArray?): List<SupportTicket> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { parseTicket(arr.getJSONObject(it)) }
    }

    /**
     * Missing fields fall back to the org.json defaults (0, "" or false), and a missing messages
     * array gives a ticket with no messages.
     */
    internal fun parseTicket(o: JSONObject): SupportTicket {
        val messages = buildList {
            o.optJSONArray("messages")?.let { msgs ->
                for (i in 0 until msgs.length()) {
                    val m = msgs.getJSONObject(i)
                    add(SupportTicketMessage(
                        id = m.optLong("id"),
                        isStaff = m.optBoolean("is_staff"),
                        body = m.optString("body"),
                        createdAt = m.optString("created_at"),
                    ))
                }
            }
        }
        return SupportTicket(
            id = o.optLong("id"),
            subject = o.optString("subject"),
            status = o.optString("status"),
            unread = o.optBoolean("unread"),
            lastMessageAt = o.optString("last_message_at"),
            messages = messages,
        )
    }

    // ---------------- Payments ----------------

    suspend fun purchase(plan: String, useBalance: Boolean): PurchaseResult =
        payCall(plan, useBalance, "/app/api/purchase")

    /**
     * This is identical to purchase except for the endpoint path handed to payCall.
     */
    suspend fun renew(plan: String, useBalance: Boolean): PurchaseResult =
        payCall(plan, useBalance, "/app/api/renew")

    // ---------------- User parsing ----------------

    internal fun parseUser(u: JSONObject): Profile {
        // The subscription object is optional; without it the profile is inactive, not lifetime,
        // with expiry -1.
        val sub = u.optJSONObject("subscription")
        // Blank phone fields are stored as null rather than empty strings.
        val phoneCountry = u.optString("phone_country").ifBlank { null }
        val phoneNumber = u.optString("phone_number").ifBlank { null }
        val phoneE164 = u.optString("phone_e164").ifBlank { null }
        val p = Profile(
            email = u.optString("email"),
            emailVerified = u.optBoolean("email_verified"),
            phoneCountry = phoneCountry,
            phoneNumber = phoneNumber,
            phoneE164 = phoneE164,
            isAdmin = u.optBoolean("is_admin", false),
            balance = u.optDouble("balance", 0.0),
            promoCode = u.optString("promo_code"),
            canApplyReferralPromo = u.optBoolean("can_apply_referral_promo"),
            referralPromoHoursLeft = u.optDouble("referral_promo_hours_left"),
            referrals = u.optInt("referrals"),
            referralEarned = u.optDouble("referral_earned", 0.0),
            refPercent = u.optDouble("ref_percent", 0.0),
            refDiscountPeriodic = u.optDouble("ref_discount_periodic", 0.0),
            refDiscountLifetime = u.optDouble("ref_discount_lifetime", 0.0),
            subActive = sub?.optBoolean("active") ?: false,
            subLifetime = sub?.optBoolean("lifetime") ?: false,
            subExpiryMs = sub?.optLong("expiry_ms") ?: -1L,
            twoFactorEnabled = u.optBoolean("two_factor_enabled"),
        )
        // Session always mirrors the most recently parsed profile.
        Session.email = p.email
        Session.emailVerified = p.emailVerified
        Session.admin = p.isAdmin
        Session.promo = p.promoCode
        Session.balance = p.balance
        Session.subExpiryMs = p.subExpiryMs
        // Widget update failures are swallowed, so parsing still returns the profile.
        runCatching { ConnectVpnWidgetUpdater.updateAll(ConnectApp.instance, false) }
        return p
    }

    /**
     * Only the first key's first message is used: {"errors":{"email":["taken"]}} gives "taken".
     * Without an errors object, the top-level error string or the fallback is returned.
     */
    private fun JSONObject.firstError(fallback: String): String {
        val errors = optJSONObject("errors") ?: return optString("error", fallback)
        val keys = errors.keys()
        if (keys.hasNext()) {
            val arr = errors.optJSONArray(keys.next())
            if (arr != null && arr.length() > 0) return arr.optString(0)
        }
        return fallback
    }

    // ---------------- Heavy work (call from Dispatchers.IO) ----------------

    /**
     * Used/total bytes from the response; missing values are taken from the
     * `subscription-userinfo` header of the subscription link.
     */
    internal fun resolveTraffic(o: JSONObject, link: String, linkType: String): Pair<Long, Long> {
        // -1 marks a value the response did not include.
        val used = if (o.has("used_bytes")) o.optLong("used_bytes") else -1L
        val total = if (o.has("total_bytes")) o.optLong("total_bytes") else -1L
        // When both values are present, no network request is made.
        if (used >= 0L && total >= 0L) return used to total
        val header = fetchSubscriptionUserinfo(link, linkType) ?: return used to total
        // Only the missing values are taken from the header: used=500, total missing and header
        // (300, 1000) give (500, 1000).
        return (if (used < 0L) header.first else used) to (if (total < 0L) header.second else total)
    }

    private fun fetchSubscriptionUserinfo(link: String, linkType: String): Pair<Long, Long>? {
        // Only links of type "sub" that use http or https are queried.
        if (!linkType.equals("sub", ignoreCase = true)) return null
        if (!link.startsWith("http://") && !link.startsWith("https://")) return null
        // Any failure, such as a bad URL or a timeout, becomes null, so the caller keeps its -1
        // values.
        return runCatching {
            val request = Request.Builder().url(link)
                .header("Accept", "*/*")
                .header("User-Agent", "Happ/3.0")
                .get().build()
            client.newCall(request).execute().use { response ->
                val raw = listOf("subscription-userinfo", "Subscription-Userinfo", "Subscription-UserInfo")
                    .firstNotNullOfOrNull { name -> response.header(name)?.takeIf { it.isNotBlank() } }
                raw?.let { parseUserinfoHeader(it) }
            }
        }.getOrNull()
    }

    /** Parses `key=value` pairs into (upload + download) to total; null when no value was read. */
    private fun parseUserinfoHeader(raw: String): Pair<Long, Long>? {
        var upload = 0L
        var download = 0L
        var total = 0L
        var found = false
        // Example: "upload=100; download=200; total=1000" gives (300, 1000). A part without "=",
        // or with a non-numeric value, is skipped. A key that is missing from the header stays 0.
        for (part in raw.split(';')) {
            val kv = part.trim().split('=', limit = 2)
            if (kv.size == 2) {
                val key = kv[0].trim().lowercase(Locale.ROOT)
                val value = kv[1].trim().toLongOrNull()
                if (value != null) {
                    when (key) {
                        "upload" -> upload = value
                        "download" -> download = value
                        "total" -> total = value
                    }
                    // Any numeric pair counts as found, even when its key is none of the three
                    // known ones, so such a header yields (0, 0).
                    found = true
                }
            }
        }
        if (!found) return null
        return (upload + download) to total
    }

    internal fun parseSubscriptionLinks(o: JSONObject): List<SubscriptionEndpoint> {
        val arr = o.optJSONArray("links") ?: return emptyList()
        val out = mutableListOf<SubscriptionEndpoint>()
        for (i in 0 until arr.length()) {
            val item = arr.opt(i) ?: continue
            val link: String
            val label: String
            val order: Int
            when (item) {
                is JSONObject -> {
                    link = item.optString("link").trim()
                    label = item.optString("label").trim()
                    // Without an explicit order, an entry gets the number of links already
                    // accepted, so its position among the kept links is used.
                    order = if (item.has("order")) item.optInt("order", out.size) else out.size
                }
                is String -> {
                    link = item.trim()
                    label = ""
                    order = out.size
                }
                else -> continue
            }
            if (link.startsWith("vless://")) {
                out.add(SubscriptionEndpoint(link, label, order))
            }
        }
        // Убрать дубли по link, сохранив первый (по порядку API).
        val seen = HashSet<String>()
        // The filter keeps the first occurrence of each link in API order, because HashSet.add
        // returns false for repeats. The comparator then sorts the remaining links.
        return out.filter { seen.add(it.link) }.sortedWith(ApiSubscriptionLinksComparator())
    }
}
