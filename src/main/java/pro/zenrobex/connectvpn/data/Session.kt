/*
 * Keeps login, account, subscription and device state in three SharedPreferences files: one for
 * the session, one for the language and one for the device. init or ensureInit must run before any
 * property or method is used, because the lateinit preference fields throw until they are
 * assigned. Each setter writes with commit, so the value is on disk before the call returns. clear
 * empties only the session file, so the language, excluded apps and device id survive a logout.
 * Subscription endpoints are stored as a JSON array, and subLink serves as a single-link fallback.
 */
package pro.zenrobex.connectvpn.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import pro.zenrobex.connectvpn.ConnectApp

object Session {
    private lateinit var prefs: SharedPreferences
    private lateinit var langPrefs: SharedPreferences
    private lateinit var devicePrefs: SharedPreferences
    private const val PREFS = "connectvpn_session"
    private const val PREFS_LANG = "connectvpn_language"
    private const val PREFS_DEVICE = "connectvpn_device"
    private const val KEY_LANGUAGE = "language"

    private const val KEY_TOKEN = "token"
    private const val KEY_EMAIL = "email"
    private const val KEY_PROMO = "promo"
    private const val KEY_BALANCE = "balance"
    private const val KEY_SUB_LINK = "sub_link"
    private const val KEY_SUB_LINK_TYPE = "sub_link_type"
    private const val KEY_SUB_LINKS = "sub_links"
    private const val KEY_SELECTED_SUB_LINK = "selected_sub_link"
    private const val KEY_SUB_EXPIRY = "sub_expiry"
    private const val KEY_TRAFFIC_USED = "traffic_used"
    private const val KEY_TRAFFIC_LIMIT = "traffic_limit"
    private const val KEY_EXCLUDED_APPS = "excluded_apps"
    private const val KEY_VPN_CONNECTED = "vpn_connected"
    private const val KEY_EMAIL_VERIFIED = "email_verified"
    private const val KEY_IS_ADMIN = "is_admin"
    private const val KEY_DEVICE_ID = "device_id"

    /**
     * Uses applicationContext, so the singleton keeps no reference to an Activity or Service.
     */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        langPrefs = context.applicationContext.getSharedPreferences(PREFS_LANG, Context.MODE_PRIVATE)
        devicePrefs = context.applicationContext.getSharedPreferences(PREFS_DEVICE, Context.MODE_PRIVATE)
    }

    /**
     * Runs init again when any of the three fields is unassigned, which replaces all three of
     * them.
     */
    fun ensureInit(context: Context) {
        if (!::prefs.isInitialized || !::langPrefs.isInitialized || !::devicePrefs.isInitialized) {
            init(context)
        }
    }

    /**
     * A non-blank value is trimmed before it is stored, so " abc " is saved as "abc".
     */
    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
        set(value) {
            // A null or blank token is written as null, which removes the key, so token and
            // isLoggedIn report logged out.
            prefs.edit().putString(KEY_TOKEN, value?.trim()?.takeIf { it.isNotBlank() }).commit()
        }

    fun isLoggedIn(): Boolean = !token.isNullOrBlank()

    var email: String?
        get() = prefs.getString(KEY_EMAIL, null)
        set(value) {
            prefs.edit().putString(KEY_EMAIL, value).commit()
        }

    var emailVerified: Boolean
        get() = prefs.getBoolean(KEY_EMAIL_VERIFIED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_EMAIL_VERIFIED, value).commit()
        }

    var admin: Boolean
        get() = prefs.getBoolean(KEY_IS_ADMIN, false)
        set(value) {
            prefs.edit().putBoolean(KEY_IS_ADMIN, value).commit()
        }

    var promo: String?
        get() = prefs.getString(KEY_PROMO, null)
        set(value) {
            prefs.edit().putString(KEY_PROMO, value).commit()
        }

    /**
     * Stored as a Float, so the Double that is read back is rounded to Float precision.
     */
    var balance: Double
        get() = prefs.getFloat(KEY_BALANCE, 0f).toDouble()
        set(value) {
            prefs.edit().putFloat(KEY_BALANCE, value.toFloat()).commit()
        }

    var subLink: String?
        get() = prefs.getString(KEY_SUB_LINK, null)
        set(value) {
            prefs.edit().putString(KEY_SUB_LINK, value).commit()
        }

    /**
     * A missing value, or a blank one on write, becomes "sub".
     */
    var subLinkType: String
        get() = prefs.getString(KEY_SUB_LINK_TYPE, "sub") ?: "sub"
        set(value) {
            prefs.edit().putString(KEY_SUB_LINK_TYPE, value.ifBlank { "sub" }).commit()
        }

    /**
     * A blank value is written as null, which removes the key, so the getter never returns an
     * empty string.
     */
    var selectedSubLink: String?
        get() = prefs.getString(KEY_SELECTED_SUB_LINK, null)?.takeIf { it.isNotBlank() }
        set(value) {
            val nonBlank = value?.takeIf { it.isNotBlank() }
            prefs.edit().putString(KEY_SELECTED_SUB_LINK, nonBlank).commit()
        }

    /** Заглушка — одна vless-ссылка из sub_link. */
    private fun fallbackSingleLink(): List<SubscriptionEndpoint> {
        val link = subLink?.takeIf { it.startsWith("vless://") } ?: return emptyList()
        return listOf(SubscriptionEndpoint(link = link, label = ""))
    }

    /**
     * Returns the stored vless endpoints, or the single subLink fallback when the JSON is absent,
     * blank or unparseable, or when no entry survives the filtering.
     */
    fun subscriptionLinks(): List<SubscriptionEndpoint> {
        val raw = prefs.getString(KEY_SUB_LINKS, null) ?: ""
        if (raw.isBlank()) return fallbackSingleLink()
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return fallbackSingleLink()
        val list = ArrayList<SubscriptionEndpoint>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val link = o.optString("link").trim()
            if (!link.startsWith("vless://")) continue
            val label = o.optString("label").trim()
            // Без поля order используется позиция в массиве.
            val order = if (o.has("order")) o.optInt("order", i) else i
            list.add(SubscriptionEndpoint(link = link, label = label, order = order))
        }
        // Deduplication runs before sorting, so the first entry in array order wins. For example,
        // [{A, order 5}, {B}, {A, order 1}] keeps A with order 5, gives B order 1 from its index,
        // and returns B, A.
        val sorted = list.distinctBy { it.link }.sortedBy { it.order }
        return if (sorted.isEmpty()) fallbackSingleLink() else sorted
    }

    /**
     * Stores only vless links, deduplicated by link and sorted by order. An order of Int.MAX_VALUE
     * is written as the entry's index in that sorted list, so orders [0, MAX] become 0 and 1.
     */
    fun setSubscriptionLinks(links: List<SubscriptionEndpoint>) {
        val filtered = links.filter { it.link.startsWith("vless://") }.distinctBy { it.link }
            .sortedBy { it.order }
        val arr = JSONArray()
        for ((i, ep) in filtered.withIndex()) {
            arr.put(
                JSONObject()
                    .put("link", ep.link)
                    .put("label", ep.label)
                    .put("order", if (ep.order == Int.MAX_VALUE) i else ep.order),
            )
        }
        prefs.edit().putString(KEY_SUB_LINKS, arr.toString()).commit()
        // Runs after the new list is written. The selection stays if its link is still present,
        // moves to the first link otherwise, and is cleared when the list is empty.
        val current = selectedSubLink
        if (filtered.isEmpty()) {
            selectedSubLink = null
        } else if (current.isNullOrBlank() || filtered.none { it.link == current }) {
            selectedSubLink = filtered.first().link
        }
    }

    /**
     * Reads -1 when no expiry has been stored.
     */
    var subExpiryMs: Long
        get() = prefs.getLong(KEY_SUB_EXPIRY, -1L)
        set(value) {
            prefs.edit().putLong(KEY_SUB_EXPIRY, value).commit()
        }

    /**
     * 0 counts as a subscription with no expiry and a negative value as none. Otherwise the value
     * is compared with the wall clock: an expiry of 1000 with a current time of 2000 gives false.
     * The result is always false while logged out.
     */
    fun hasActiveSubscriptionCached(): Boolean {
        if (!isLoggedIn()) return false
        val exp = subExpiryMs
        if (exp == 0L) return true
        if (exp < 0) return false
        return System.currentTimeMillis() < exp
    }

    /**
     * Both traffic counters read -1 when unset.
     */
    var trafficUsedBytes: Long
        get() = prefs.getLong(KEY_TRAFFIC_USED, -1L)
        set(value) {
            prefs.edit().putLong(KEY_TRAFFIC_USED, value).commit()
        }

    var trafficLimitBytes: Long
        get() = prefs.getLong(KEY_TRAFFIC_LIMIT, -1L)
        set(value) {
            prefs.edit().putLong(KEY_TRAFFIC_LIMIT, value).commit()
        }

    /**
     * Held in the device file, so clear does not remove it. Entries are trimmed, blank ones are
     * dropped, and a missing or malformed array gives an empty set.
     */
    fun excludedApps(): Set<String> {
        val raw = devicePrefs.getString(KEY_EXCLUDED_APPS, null) ?: return emptySet()
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptySet()
        val out = HashSet<String>(arr.length())
        for (i in 0 until arr.length()) {
            val pkg = arr.optString(i).trim()
            if (pkg.isNotBlank()) out.add(pkg)
        }
        return out
    }

    fun setExcludedApps(packages: Set<String>) {
        val arr = JSONArray()
        for (pkg in packages) arr.put(pkg)
        devicePrefs.edit().putString(KEY_EXCLUDED_APPS, arr.toString()).commit()
    }

    var vpnConnected: Boolean
        get() = prefs.getBoolean(KEY_VPN_CONNECTED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_VPN_CONNECTED, value).commit()
        }

    /**
     * Falls back to "ru" when the stored tag is missing or blank, and a blank tag is saved as
     * "ru".
     */
    var languageTag: String
        get() = langPrefs.getString(KEY_LANGUAGE, "ru")?.ifBlank { null } ?: "ru"
        set(tag) {
            val normalized = tag.ifBlank { "ru" }
            langPrefs.edit().putString(KEY_LANGUAGE, normalized).commit()
        }

    /**
     * Calls generateId on every call. With nothing stored, the generated id is saved and returned.
     * A stored ephemeral install id is replaced only when the generated id is stable and differs
     * from it. Any other stored id is returned unchanged.
     */
    fun deviceId(): String {
        val existing = devicePrefs.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }
        // Replace an ephemeral install id with the stable id once a stable one can be generated.
        val stable = DeviceIdentity.generateId(ConnectApp.instance)
        if (existing != null) {
            if (DeviceIdentity.isEphemeralInstallId(existing) &&
                DeviceIdentity.isStableId(stable) &&
                existing != stable
            ) {
                devicePrefs.edit().putString(KEY_DEVICE_ID, stable).commit()
                return stable
            }
            return existing
        }
        devicePrefs.edit().putString(KEY_DEVICE_ID, stable).commit()
        return stable
    }

    /**
     * Only the session file is emptied. Language, excluded apps and device id live in the other
     * two files and stay in place.
     */
    fun clear() {
        prefs.edit().clear().commit()
    }
}
