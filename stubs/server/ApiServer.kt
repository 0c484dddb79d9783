// Stand-in for the app's own HTTP API server and update server, for tests and local runs; not the
// real server. ApiServer owns a MockWebServer, the in-memory state and the rules shared by the
// endpoints (see ApiDispatcher.kt); `main` starts it on its own.
package stubs.server

import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.round
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps accounts, session and 2FA tokens, payments and referral credits in concurrent maps and
 * lists that the endpoints and tests share, and every time rule reads the replaceable `now` clock.
 * deliverPaidPayments turns each paid, undelivered payment into a longer subscription, or lifetime
 * access, and credits the referrer 20 percent of the amount. availableBalance then leaves out
 * credits younger than holdHours. userJson and linksJson build the account's JSON from that state,
 * and the links are empty unless the subscription is active.
 */
class ApiServer {
    private val web = MockWebServer()
    private val random = SecureRandom()
    private val ids = AtomicLong(1000)

    /** Clock used for every rule (expiry, code lifetimes, windows, holds). */
    var now: () -> Long = { System.currentTimeMillis() }

    // ── state (tests may read and change it) ───────────────────────────────
    /** Accounts by lower-cased e-mail. */
    val accounts: MutableMap<String, Account> = ConcurrentHashMap()
    /** Session bearer tokens → account e-mail. */
    val tokens: MutableMap<String, String> = ConcurrentHashMap()
    /** Pending 2FA login tokens → (account e-mail, expiry ms). */
    val loginTokens: MutableMap<String, Pair<String, Long>> = ConcurrentHashMap()
    val payments: MutableMap<Long, Payment> = ConcurrentHashMap()
    val referralCredits: MutableList<ReferralCredit> = CopyOnWriteArrayList()
    val tickets: MutableMap<Long, Ticket> = ConcurrentHashMap()
    val withdrawals: MutableMap<Long, Withdrawal> = ConcurrentHashMap()
    /** Every e-mail the server sent, oldest first. */
    val outbox: MutableList<Mail> = CopyOnWriteArrayList()

    /** The build offered by /app/api/version; null means "no build". */
    var latestApk: ByteArray? = "ConnectVPN stand-in APK build 1\n".toByteArray()
    var latestApkMtime: Long = System.currentTimeMillis() / 1000
    var withdrawalsEnabled = true

    // ── settings ───────────────────────────────────────────────────────────
    val trialDays = 3
    val codeTtlMs = 15 * 60_000L
    val loginTokenTtlMs = 5 * 60_000L
    val referralWindowHours = 72
    val refPercent = 20.0
    val refDiscountPeriodic = 10.0
    val refDiscountLifetime = 5.0
    val holdHours = 24
    val minWithdrawal = 1000.0
    val trafficTotalBytes = 100L * 1024 * 1024 * 1024
    val plans = listOf(
        PlanSpec("1m", 30, 199.0),
        PlanSpec("3m", 90, 549.0),
        PlanSpec("6m", 180, 999.0),
        PlanSpec("12m", 365, 1799.0),
        PlanSpec("lifetime", 0, 4990.0),
    )
    val withdrawMethods = listOf(
        WithdrawMethodSpec("sbp", "СБП (по номеру телефона)", 1000.0, 100_000.0, 1.0, 30.0, 0.0),
        WithdrawMethodSpec("card", "Банковская карта", 1500.0, 150_000.0, 2.0, 50.0, 0.0),
        WithdrawMethodSpec("crypto", "Криптовалюта (USDT)", 3000.0, 0.0, 1.0, 0.0, 100.0),
    )
    val sbpBanks = linkedMapOf(
        "sber" to "Сбербанк",
        "tbank" to "Т-Банк",
        "vtb" to "ВТБ",
        "alfa" to "Альфа-Банк",
    )
    val locations = listOf("🇩🇪 Germany", "🇳🇱 Netherlands", "🇫🇮 Finland")

    // ── lifecycle ──────────────────────────────────────────────────────────
    fun start(port: Int = 0): ApiServer {
        web.dispatcher = ApiDispatcher(this)
        web.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    val port: Int get() = web.port

    /** Base URL, e.g. `http://127.0.0.1:8787` (no trailing slash). */
    val url: String get() = "http://127.0.0.1:$port"

    fun shutdown() = web.shutdown()

    // ── shared rules ───────────────────────────────────────────────────────
    fun nextId(): Long = ids.incrementAndGet()

    fun randomToken(bytes: Int = 20): String =
        ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    fun randomCode(): String = (random.nextInt(900_000) + 100_000).toString()

    fun newAccount(email: String, password: String): Account {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var promo: String
        do {
            promo = "CV" + (1..6).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
        } while (accounts.values.any { it.promoCode == promo })
        val acc = Account(email.lowercase(), password, now(), promo, randomToken(16), UUID.randomUUID().toString())
        accounts[acc.email] = acc
        return acc
    }

    fun issueToken(acc: Account): String = randomToken().also { tokens[it] = acc.email }

    fun revokeTokens(acc: Account) {
        tokens.entries.removeIf { it.value == acc.email }
        loginTokens.entries.removeIf { it.value.first == acc.email }
    }

    fun sendMail(to: String, code: String, text: String) {
        val mail = Mail(to, code, text)
        outbox.add(mail)
        println("[stub mail] to=$to code=$code :: $text")
    }

    fun sendVerificationCode(acc: Account) {
        val code = randomCode()
        acc.verifyCode = OneTimeCode(code, now() + codeTtlMs)
        sendMail(acc.email, code, "Код подтверждения ConnectVPN: $code. Действует 15 минут.")
    }

    fun hasPaid(acc: Account): Boolean =
        payments.values.any { it.accountEmail == acc.email && it.delivered }

    private fun referralWindowEnd(acc: Account): Long = acc.registeredAt + referralWindowHours * 3_600_000L

    fun canApplyReferralPromo(acc: Account): Boolean =
        acc.referredBy == null && now() < referralWindowEnd(acc) && !hasPaid(acc)

    fun priceFinal(acc: Account, plan: PlanSpec): Double {
        val pct = discountPct(acc, plan)
        return round2(plan.price * (100.0 - pct) / 100.0)
    }

    fun discountPct(acc: Account?, plan: PlanSpec): Double = when {
        acc?.referredBy == null -> 0.0
        plan.isLifetime -> refDiscountLifetime
        else -> refDiscountPeriodic
    }

    fun extendSubscription(acc: Account, plan: PlanSpec) {
        if (plan.isLifetime) acc.lifetime = true else addDays(acc, plan.days)
    }

    /** Moves the expiry [days] further, counting from now when the subscription has run out. */
    fun addDays(acc: Account, days: Int) {
        acc.expiryMs = max(now(), acc.expiryMs) + days * 86_400_000L
    }

    /** Delivers every paid payment not yet delivered: extends the subscription, pays the referrer. */
    fun deliverPaidPayments() {
        for (p in payments.values.sortedBy { it.id }) {
            if (!p.paid || p.delivered) continue
            p.delivered = true
            val acc = accounts[p.accountEmail] ?: continue
            val plan = plans.firstOrNull { it.plan == p.plan } ?: continue
            extendSubscription(acc, plan)
            val referrer = acc.referredBy?.let { accounts[it] } ?: continue
            val reward = round2(p.amount * refPercent / 100.0)
            if (reward <= 0.0) continue
            referrer.balance = round2(referrer.balance + reward)
            referrer.referralEarned = round2(referrer.referralEarned + reward)
            referralCredits.add(ReferralCredit(referrer.email, acc.email, p.id, reward, now()))
        }
    }

    fun availableBalance(acc: Account): Double {
        val holdFrom = now() - holdHours * 3_600_000L
        val held = referralCredits.filter { it.referrerEmail == acc.email && it.at > holdFrom }.sumOf { it.amount }
        return round2(max(0.0, acc.balance - held))
    }

    /** -1 when there is no subscription, 0 for lifetime, else the expiry in ms. */
    fun expiryForClient(acc: Account): Long = when {
        acc.lifetime -> 0L
        acc.expiryMs > 0 -> acc.expiryMs
        else -> -1L
    }

    fun subscriptionUrl(acc: Account): String = "$url/sub/${acc.subToken}"

    /** vless:// endpoints for an active subscription; all of them point at this server's port. */
    fun vlessLinks(acc: Account): List<String> = locations.map { label ->
        val fragment = java.net.URLEncoder.encode(label, "UTF-8").replace("+", "%20")
        "vless://${acc.vlessId}@127.0.0.1:$port?type=tcp&security=none#$fragment"
    }

    fun linksJson(acc: Account): JSONArray {
        val arr = JSONArray()
        if (!acc.subscriptionActive(now())) return arr
        vlessLinks(acc).forEachIndexed { i, link ->
            arr.put(JSONObject().put("link", link).put("label", locations[i]).put("order", i))
        }
        return arr
    }

    fun userJson(acc: Account): JSONObject {
        val t = now()
        val canApply = canApplyReferralPromo(acc)
        val hoursLeft = if (canApply) (referralWindowEnd(acc) - t) / 3_600_000.0 else 0.0
        return JSONObject()
            .put("email", acc.email)
            .put("email_verified", acc.emailVerified)
            .apply {
                // Left out when unset: Android's optString turns a JSON null into "null".
                acc.phoneCountry?.let { put("phone_country", it) }
                acc.phoneNumber?.let { put("phone_number", it) }
                acc.phoneE164?.let { put("phone_e164", it) }
            }
            .put("is_admin", acc.isAdmin)
            .put("balance", acc.balance)
            .put("promo_code", acc.promoCode)
            .put("can_apply_referral_promo", canApply)
            .put("referral_promo_hours_left", ceil(hoursLeft * 100) / 100)
            .put("referrals", acc.referrals)
            .put("referral_earned", acc.referralEarned)
            .put("ref_percent", refPercent)
            .put("ref_discount_periodic", refDiscountPeriodic)
            .put("ref_discount_lifetime", refDiscountLifetime)
            .put("two_factor_enabled", acc.twoFactorEnabled)
            .put(
                "subscription",
                JSONObject()
                    .put("active", acc.subscriptionActive(t))
                    .put("lifetime", acc.lifetime)
                    .put("expiry_ms", expiryForClient(acc)),
            )
    }

    fun apkSha256(): String? = latestApk?.let { bytes ->
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }

    companion object {
        fun round2(v: Double): Double = round(v * 100.0) / 100.0
    }
}

/** Starts the stand-in on its own: port from the first argument, env CONNECTVPN_STUB_PORT, or 8787. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull()
        ?: System.getenv("CONNECTVPN_STUB_PORT")?.toIntOrNull()
        ?: 8787
    val server = ApiServer().start(port)
    Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
    println("ConnectVPN stand-in API server (not the real server) at ${server.url}")
    println("Point the app at it with -Dconnectvpn.server=${server.url}")
    Thread.currentThread().join()
}
