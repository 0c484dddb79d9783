// Stand-in for the app's own HTTP API server and update server, for tests and local runs; not the
// real server. ApiDispatcher routes each request by method and path to a handler working on the
// in-memory state of ApiServer.
package stubs.server

import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import stubs.server.ApiServer.Companion.round2

class ApiDispatcher(private val s: ApiServer) : Dispatcher() {

    private enum class Auth { NONE, OPTIONAL, REQUIRED }

    /** One incoming request with its parsed parameters and (once authenticated) its account. */
    private class Call(val req: RecordedRequest) {
        val method = req.method ?: "GET"
        val path = req.requestUrl?.encodedPath ?: "/"
        var account: Account? = null
        val acc: Account get() = account!!
        val files = mutableListOf<Attachment>()
        val form: Map<String, String> = parseBody()

        fun query(name: String): String? = req.requestUrl?.queryParameter(name)

        /** A trimmed parameter ("" when absent). */
        fun str(name: String): String = form[name]?.trim().orEmpty()

        /** A parameter exactly as sent (passwords). */
        fun raw(name: String): String = form[name].orEmpty()

        private fun parseBody(): Map<String, String> {
            val out = LinkedHashMap<String, String>()
            val type = req.getHeader("Content-Type")?.toMediaTypeOrNull()
            val body = req.body.clone()
            if (type?.type == "multipart") {
                val boundary = type.parameter("boundary") ?: return out
                MultipartReader(body, boundary).use { reader ->
                    while (true) {
                        val part = reader.nextPart() ?: break
                        val disposition = part.headers["Content-Disposition"].orEmpty()
                        val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
                        val fileName = Regex("""\bfilename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                        if (fileName != null) {
                            files.add(Attachment(fileName, part.body.readByteArray()))
                        } else {
                            out[name] = part.body.readUtf8()
                        }
                    }
                }
            } else {
                for (pair in body.readUtf8().split('&')) {
                    if (pair.isEmpty()) continue
                    val kv = pair.split('=', limit = 2)
                    out[URLDecoder.decode(kv[0], "UTF-8")] = URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
                }
            }
            return out
        }
    }

    private class Route(val method: String, val pattern: Regex, val auth: Auth, val handle: (Call, List<String>) -> MockResponse)

    private val routes = mutableListOf<Route>()

    private fun route(method: String, path: String, auth: Auth = Auth.REQUIRED, handle: (Call, List<String>) -> MockResponse) {
        routes.add(Route(method, Regex(path), auth, handle))
    }

    init {
        val api = "/app/api"
        route("POST", "$api/auth", Auth.NONE) { c, _ -> auth(c) }
        route("POST", "$api/login", Auth.NONE) { c, _ -> login(c) }
        route("POST", "$api/register", Auth.NONE) { c, _ -> register(c) }
        route("POST", "$api/logout") { c, _ -> logout(c) }
        route("GET", "$api/me") { c, _ -> userReply(c.acc) }
        route("POST", "$api/test-access") { c, _ -> userReply(c.acc) }
        route("POST", "$api/email/verify-code") { c, _ -> emailVerify(c) }
        route("POST", "$api/email/resend-code") { c, _ -> emailResend(c) }
        route("POST", "$api/email/skip") { c, _ -> c.acc.emailSkipped = true; userReply(c.acc) }
        route("POST", "$api/phone") { c, _ -> savePhone(c) }
        route("POST", "$api/password/forgot", Auth.NONE) { c, _ -> passwordForgot(c) }
        route("POST", "$api/password/code", Auth.NONE) { c, _ -> passwordCode(c) }
        route("POST", "$api/password/reset", Auth.NONE) { c, _ -> passwordReset(c) }
        route("POST", "$api/2fa/setup") { c, _ -> twoFactorSetup(c) }
        route("POST", "$api/2fa/confirm") { c, _ -> twoFactorConfirm(c) }
        route("POST", "$api/2fa/disable") { c, _ -> twoFactorDisable(c) }
        route("POST", "$api/2fa/verify-login", Auth.NONE) { c, _ -> twoFactorVerifyLogin(c) }
        route("GET", "$api/plans", Auth.OPTIONAL) { c, _ -> plans(c) }
        route("POST", "$api/purchase") { c, _ -> pay(c, "purchase") }
        route("POST", "$api/renew") { c, _ -> pay(c, "renew") }
        route("GET", "$api/payment/status") { c, _ -> paymentStatus(c) }
        route("POST", "$api/payment/cancel") { c, _ -> paymentCancel(c) }
        route("GET", "$api/subscription") { c, _ -> subscriptionFields(ok(), c.acc).reply() }
        route("GET", "$api/support-links", Auth.NONE) { _, _ ->
            ok().put("site_url", "https://support.example").put("telegram_url", "https://t.me/connectvpn_support").reply()
        }
        route("GET", "$api/tickets") { c, _ -> ticketList(c) }
        route("POST", "$api/tickets") { c, _ -> ticketCreate(c) }
        route("GET", """$api/tickets/(\d+)""") { c, g -> ticketShow(c, g[1].toLong()) }
        route("POST", """$api/tickets/(\d+)/reply""") { c, g -> ticketReply(c, g[1].toLong()) }
        route("POST", "$api/promo/apply") { c, _ -> promoApply(c) }
        route("GET", "$api/withdraw/meta") { c, _ -> withdrawMeta(c) }
        route("POST", "$api/withdraw/create") { c, _ -> withdrawCreate(c) }
        route("GET", "$api/version", Auth.NONE) { _, _ -> version() }
        route("GET", """/app/download/ConnectVPN\.apk""", Auth.NONE) { _, _ -> download() }
        route("GET", "/sub/([A-Za-z0-9]+)", Auth.NONE) { _, g -> subscriptionFeed(g[1]) }
        route("GET", """/pay/(\d+)""", Auth.NONE) { _, g -> paymentPage(g[1].toLong()) }
    }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(s) {
        try {
            val c = Call(request)
            s.deliverPaidPayments()
            val matching = routes.filter { it.pattern.matches(c.path) }
            val route = matching.firstOrNull { it.method == c.method }
                ?: return if (matching.isEmpty()) fail(404, "Не найдено") else fail(405, "Метод не поддерживается")
            if (route.auth != Auth.NONE) {
                val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
                c.account = token?.let { s.tokens[it] }?.let { s.accounts[it] }
                if (c.account == null && route.auth == Auth.REQUIRED) {
                    return json(401, JSONObject().put("ok", false))
                }
            }
            route.handle(c, route.pattern.matchEntire(c.path)!!.groupValues)
        } catch (e: Exception) {
            e.printStackTrace()
            fail(500, "Внутренняя ошибка сервера")
        }
    }

    // ── replies ────────────────────────────────────────────────────────────
    private fun ok(): JSONObject = JSONObject().put("ok", true)

    private fun JSONObject.reply(): MockResponse = json(200, this)

    private fun json(code: Int, body: JSONObject): MockResponse = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(body.toString())

    private fun fail(code: Int, message: String, error: String? = null): MockResponse =
        json(code, JSONObject().put("ok", false).put("message", message).apply { error?.let { put("error", it) } })

    private fun invalid(message: String, error: String? = null) = fail(422, message, error)

    private fun userReply(acc: Account): MockResponse = ok().put("user", s.userJson(acc)).reply()

    private fun sessionReply(acc: Account, isNew: Boolean): MockResponse = ok()
        .put("token", s.issueToken(acc))
        .put("user", s.userJson(acc))
        .put("needs_email_verification", !acc.emailVerified && !acc.emailSkipped)
        .put("is_new_registration", isNew)
        .reply()

    private fun fmtMoney(v: Double): String =
        if (v % 1.0 == 0.0) v.toLong().toString() else String.format(Locale.US, "%.2f", v)

    private fun iso(ms: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    // ── accounts ───────────────────────────────────────────────────────────
    private fun validEmail(email: String) = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(email)

    private fun auth(c: Call): MockResponse {
        val email = c.str("email").lowercase()
        if (!validEmail(email)) return invalid("Введите корректный email")
        val acc = s.accounts[email] ?: return createAccount(email, c.raw("password"))
        return signIn(acc, c.raw("password"))
    }

    private fun login(c: Call): MockResponse {
        val acc = s.accounts[c.str("email").lowercase()]
            ?: return invalid("Пользователь с таким email не найден", "user_not_found")
        return signIn(acc, c.raw("password"))
    }

    private fun register(c: Call): MockResponse {
        val email = c.str("email").lowercase()
        if (!validEmail(email)) return invalid("Введите корректный email")
        if (s.accounts.containsKey(email)) return invalid("Этот email уже зарегистрирован", "email_taken")
        return createAccount(email, c.raw("password"))
    }

    private fun createAccount(email: String, password: String): MockResponse {
        if (password.length < 6) return invalid("Пароль должен быть не короче 6 символов")
        val acc = s.newAccount(email, password)
        s.sendVerificationCode(acc)
        return sessionReply(acc, isNew = true)
    }

    private fun signIn(acc: Account, password: String): MockResponse {
        if (acc.password != password) return invalid("Неверный пароль", "wrong_password")
        if (acc.twoFactorEnabled) {
            val loginToken = s.randomToken()
            s.loginTokens[loginToken] = acc.email to s.now() + s.loginTokenTtlMs
            return ok().put("needs_2fa", true).put("login_token", loginToken).reply()
        }
        return sessionReply(acc, isNew = false)
    }

    private fun logout(c: Call): MockResponse {
        val token = c.req.getHeader("Authorization")!!.removePrefix("Bearer ").trim()
        s.tokens.remove(token)
        return ok().reply()
    }

    // ── e-mail, phone, password ────────────────────────────────────────────
    private fun emailVerify(c: Call): MockResponse {
        val acc = c.acc
        if (acc.emailVerified) return ok().put("user", s.userJson(acc)).put("trial_granted", false).reply()
        val expected = acc.verifyCode
        if (expected == null || expected.expiresAt < s.now() || expected.code != c.str("code")) {
            return invalid("Неверный или просроченный код")
        }
        acc.emailVerified = true
        acc.verifyCode = null
        val grant = !acc.trialUsed
        if (grant) {
            acc.trialUsed = true
            s.addDays(acc, s.trialDays)
        }
        return ok().put("user", s.userJson(acc)).put("trial_granted", grant).reply()
    }

    private fun emailResend(c: Call): MockResponse {
        if (c.acc.emailVerified) return invalid("Email уже подтверждён")
        s.sendVerificationCode(c.acc)
        return ok().put("message", "Код отправлен на ${c.acc.email}").reply()
    }

    private fun savePhone(c: Call): MockResponse {
        val cc = c.str("country_code").removePrefix("+")
        if (cc.isEmpty() || cc.length > 4 || !cc.all { it in '0'..'9' }) return invalid("Некорректный код страны")
        val digits = c.str("phone").filterNot { it == ' ' || it == '-' || it == '(' || it == ')' }
        if (digits.isEmpty() || !digits.all { it in '0'..'9' }) return invalid("Номер должен состоять из цифр")
        val lengthOk = if (cc == "7") digits.length == 10 else digits.length in 6..12
        if (!lengthOk || cc.length + digits.length > 15) return invalid("Некорректная длина номера")
        c.acc.phoneCountry = "+$cc"
        c.acc.phoneNumber = digits
        c.acc.phoneE164 = "+$cc$digits"
        return userReply(c.acc)
    }

    private fun validResetCode(c: Call): Account? {
        val acc = s.accounts[c.str("email").lowercase()] ?: return null
        val code = acc.resetCode ?: return null
        return acc.takeIf { code.expiresAt >= s.now() && code.code == c.str("code") }
    }

    private fun passwordForgot(c: Call): MockResponse {
        val email = c.str("email").lowercase()
        if (!validEmail(email)) return invalid("Введите корректный email")
        s.accounts[email]?.let { acc ->
            val code = s.randomCode()
            acc.resetCode = OneTimeCode(code, s.now() + s.codeTtlMs)
            s.sendMail(acc.email, code, "Код для сброса пароля ConnectVPN: $code. Действует 15 минут.")
        }
        return ok().put("message", "Если аккаунт с таким email существует, мы отправили на него код").reply()
    }

    private fun passwordCode(c: Call): MockResponse =
        if (validResetCode(c) != null) ok().reply() else invalid("Неверный или устаревший код")

    private fun passwordReset(c: Call): MockResponse {
        val acc = validResetCode(c) ?: return invalid("Неверный или устаревший код")
        val password = c.raw("password")
        if (password != c.raw("password_confirmation")) return invalid("Пароли не совпадают")
        if (password.length < 6) return invalid("Пароль должен быть не короче 6 символов")
        acc.password = password
        acc.resetCode = null
        s.revokeTokens(acc)
        return ok().put("message", "Пароль изменён").reply()
    }

    // ── 2FA ────────────────────────────────────────────────────────────────
    private fun twoFactorSetup(c: Call): MockResponse {
        val acc = c.acc
        if (acc.twoFactorEnabled) return invalid("Двухфакторная аутентификация уже включена")
        val secret = Totp.newSecret()
        acc.pendingTwoFactorSecret = secret
        val label = URLEncoder.encode(acc.email, "UTF-8")
        return ok().put("secret", secret)
            .put("otpauth", "otpauth://totp/ConnectVPN:$label?secret=$secret&issuer=ConnectVPN")
            .put("message", "Добавьте ключ в приложение-аутентификатор и введите код из него")
            .reply()
    }

    private fun twoFactorConfirm(c: Call): MockResponse {
        val acc = c.acc
        val secret = acc.pendingTwoFactorSecret ?: return invalid("Сначала начните настройку 2FA")
        if (!Totp.verify(secret, c.str("code"), s.now())) return invalid("Неверный код 2FA")
        acc.twoFactorSecret = secret
        acc.twoFactorEnabled = true
        acc.pendingTwoFactorSecret = null
        return userReply(acc)
    }

    private fun twoFactorDisable(c: Call): MockResponse {
        val acc = c.acc
        val secret = acc.twoFactorSecret
        if (!acc.twoFactorEnabled || secret == null) return invalid("Двухфакторная аутентификация не включена")
        if (!Totp.verify(secret, c.str("code"), s.now())) return invalid("Неверный код 2FA")
        acc.twoFactorEnabled = false
        acc.twoFactorSecret = null
        return userReply(acc)
    }

    private fun twoFactorVerifyLogin(c: Call): MockResponse {
        val loginToken = c.str("login_token")
        val entry = s.loginTokens[loginToken]
        if (entry == null || entry.second < s.now()) {
            s.loginTokens.remove(loginToken)
            return invalid("Сессия входа истекла, войдите снова", "login_token_expired")
        }
        val acc = s.accounts[entry.first] ?: return invalid("Аккаунт не найден")
        val secret = acc.twoFactorSecret
        if (!acc.twoFactorEnabled || secret == null || !Totp.verify(secret, c.str("code"), s.now())) {
            return invalid("Неверный код 2FA")
        }
        s.loginTokens.remove(loginToken)
        return sessionReply(acc, isNew = false)
    }

    // ── plans, payments, subscription ──────────────────────────────────────
    private fun plans(c: Call): MockResponse {
        val acc = c.account
        val list = s.plans.map { p ->
            JSONObject().put("plan", p.plan).put("days", p.days).put("price", p.price)
                .put("price_final", acc?.let { s.priceFinal(it, p) } ?: p.price)
                .put("discount_pct", s.discountPct(acc, p))
        }
        return ok().put("currency", "RUB").put("payment_target", "card").put("first_discount", false)
            .put("plans", JSONArray(list)).reply()
    }

    private fun pay(c: Call, kind: String): MockResponse {
        val acc = c.acc
        val plan = s.plans.firstOrNull { it.plan == c.str("plan") } ?: return invalid("Неизвестный тариф")
        if (acc.lifetime) return invalid("У вас уже бессрочная подписка")
        val amount = s.priceFinal(acc, plan)
        val useBalance = c.str("use_balance") == "1" || c.str("use_balance") == "true"
        if (useBalance && acc.balance >= amount) {
            acc.balance = round2(acc.balance - amount)
            val p = Payment(s.nextId(), acc.email, plan.plan, amount, "balance", kind, s.now()).apply { paid = true }
            s.payments[p.id] = p
            s.deliverPaidPayments()
            return ok().put("paid", true).put("method", "balance").put("payment_id", p.id)
                .put("user", s.userJson(acc)).reply()
        }
        val p = Payment(s.nextId(), acc.email, plan.plan, amount, "card", kind, s.now())
        s.payments[p.id] = p
        return ok().put("paid", false).put("method", "card").put("payment_id", p.id)
            .put("payment_url", "${s.url}/pay/${p.id}").put("user", s.userJson(acc)).reply()
    }

    private fun ownPayment(c: Call, id: Long?): Payment? =
        id?.let { s.payments[it] }?.takeIf { it.accountEmail == c.acc.email }

    private fun paymentStatus(c: Call): MockResponse {
        val p = ownPayment(c, c.query("payment_id")?.toLongOrNull()) ?: return fail(404, "Платёж не найден")
        return subscriptionFields(ok(), c.acc).put("payment_id", p.id).put("status", p.status).put("paid", p.paid).reply()
    }

    private fun paymentCancel(c: Call): MockResponse {
        val p = ownPayment(c, c.str("payment_id").toLongOrNull()) ?: return fail(404, "Платёж не найден")
        val wasPending = !p.paid && !p.canceled
        if (wasPending) p.canceled = true
        return ok().put("canceled", wasPending).put("status", p.status).put("user", s.userJson(c.acc)).reply()
    }

    /** active, lifetime, expiry_ms, link, link_type, links — no byte counts (the client reads /sub). */
    private fun subscriptionFields(o: JSONObject, acc: Account): JSONObject = o
        .put("active", acc.subscriptionActive(s.now()))
        .put("lifetime", acc.lifetime)
        .put("expiry_ms", s.expiryForClient(acc))
        .put("link", s.subscriptionUrl(acc))
        .put("link_type", "sub")
        .put("links", s.linksJson(acc))

    private fun subscriptionFeed(token: String): MockResponse {
        val acc = s.accounts.values.firstOrNull { it.subToken == token } ?: return fail(404, "Подписка не найдена")
        val lines = if (acc.subscriptionActive(s.now())) s.vlessLinks(acc) else emptyList()
        val expire = if (acc.lifetime || acc.expiryMs <= 0) 0 else acc.expiryMs / 1000
        return MockResponse()
            .setHeader("Content-Type", "text/plain; charset=utf-8")
            .setHeader(
                "subscription-userinfo",
                "upload=${acc.uploadBytes}; download=${acc.downloadBytes}; total=${s.trafficTotalBytes}; expire=$expire",
            )
            .setBody(Base64.getEncoder().encodeToString(lines.joinToString("\n").toByteArray()))
    }

    private fun paymentPage(id: Long): MockResponse {
        val p = s.payments[id]
            ?: return MockResponse().setResponseCode(404).setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body><h1>Платёж не найден</h1></body></html>")
        val title = when (p.status) {
            "paid" -> "Платёж оплачен"
            "canceled" -> "Платёж отменён"
            else -> "Ожидает оплаты"
        }
        val html = """<!doctype html><html><head><meta charset="utf-8"><title>$title</title></head><body>
            |<h1>$title</h1><p>Платёж №${p.id}: тариф ${p.plan}, ${fmtMoney(p.amount)} ₽.</p>
            |<p>Тестовый сервер ConnectVPN: здесь нельзя оплатить, платёж отмечают оплаченным только тесты.</p>
            |</body></html>""".trimMargin()
        return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(html)
    }

    // ── tickets ────────────────────────────────────────────────────────────
    private fun ticketJson(t: Ticket, withMessages: Boolean): JSONObject {
        val o = JSONObject().put("id", t.id).put("subject", t.subject).put("status", t.status)
            .put("unread", t.unread).put("last_message_at", iso(t.lastMessageAt)).put("created_at", iso(t.createdAt))
        if (withMessages) {
            o.put("messages", JSONArray(t.messages.map { m ->
                JSONObject().put("id", m.id).put("is_staff", m.isStaff).put("body", m.body).put("created_at", iso(m.createdAt))
            }))
        }
        return o
    }

    private fun ownTicket(c: Call, id: Long): Ticket? = s.tickets[id]?.takeIf { it.accountEmail == c.acc.email }

    private fun ticketList(c: Call): MockResponse {
        val acc = c.acc
        if (!acc.emailVerified) return ok().put("email_verified", false).put("tickets", JSONArray()).reply()
        val closed = c.query("status") == "closed"
        val list = s.tickets.values
            .filter { it.accountEmail == acc.email && (it.status == "closed") == closed }
            .sortedWith(compareByDescending<Ticket> { it.lastMessageAt }.thenByDescending { it.id })
        return ok().put("email_verified", true).put("tickets", JSONArray(list.map { ticketJson(it, false) })).reply()
    }

    private fun ticketCreate(c: Call): MockResponse {
        val acc = c.acc
        if (!acc.emailVerified) return invalid("Подтвердите email, чтобы написать в поддержку", "email_not_verified")
        val subject = c.str("subject")
        val body = c.str("body")
        if (subject.isEmpty() || body.isEmpty()) return invalid("Укажите тему и текст обращения")
        val t = Ticket(s.nextId(), acc.email, subject, s.now())
        val m = TicketMessage(s.nextId(), false, body, s.now())
        t.messages.add(m)
        t.attachments.addAll(c.files)
        t.readUpTo = m.id
        s.tickets[t.id] = t
        return ok().put("ticket", ticketJson(t, true)).reply()
    }

    private fun ticketShow(c: Call, id: Long): MockResponse {
        val t = ownTicket(c, id) ?: return fail(404, "Обращение не найдено")
        t.readUpTo = max(t.readUpTo, t.messages.maxOfOrNull { it.id } ?: 0L)
        return ok().put("ticket", ticketJson(t, true)).reply()
    }

    private fun ticketReply(c: Call, id: Long): MockResponse {
        val t = ownTicket(c, id) ?: return fail(404, "Обращение не найдено")
        val body = c.str("body")
        if (body.isEmpty()) return invalid("Введите сообщение")
        if (t.status == "closed") return invalid("Обращение закрыто")
        val m = TicketMessage(s.nextId(), false, body, s.now())
        t.messages.add(m)
        t.readUpTo = m.id
        return ok().put("ticket", ticketJson(t, true)).reply()
    }

    // ── referral promo and withdrawals ─────────────────────────────────────
    private fun promoApply(c: Call): MockResponse {
        val acc = c.acc
        val code = c.str("code").uppercase()
        if (code.isEmpty()) return invalid("Введите промокод")
        if (acc.referredBy != null) return invalid("Вы уже применили промокод")
        if (!s.canApplyReferralPromo(acc)) return invalid("Промокод можно применить только в первые ${s.referralWindowHours} ч после регистрации и до первой оплаты")
        if (code == acc.promoCode) return invalid("Нельзя применить собственный промокод")
        val referrer = s.accounts.values.firstOrNull { it.promoCode == code } ?: return invalid("Промокод не найден")
        acc.referredBy = referrer.email
        referrer.referrals += 1
        return ok().put("message", "Промокод применён: скидка ${fmtMoney(s.refDiscountPeriodic)}% на оплату")
            .put("user", s.userJson(acc)).reply()
    }

    private fun withdrawMeta(c: Call): MockResponse {
        val acc = c.acc
        val methods = s.withdrawMethods.map { m ->
            JSONObject().put("id", m.id).put("title", m.title).put("min", m.min).put("max", m.max)
                .put("fee_percent", m.feePercent).put("fee_min", m.feeMin).put("fee_fixed", m.feeFixed)
        }
        val banks = s.sbpBanks.map { (id, name) -> JSONObject().put("id", id).put("name", name) }
        return ok().put("enabled", s.withdrawalsEnabled).put("balance", acc.balance)
            .put("available_balance", s.availableBalance(acc)).put("hold_hours", s.holdHours)
            .put("min_amount", s.minWithdrawal).put("methods", JSONArray(methods))
            .put("sbp_banks", JSONArray(banks)).put("user", s.userJson(acc)).reply()
    }

    private fun withdrawCreate(c: Call): MockResponse {
        val acc = c.acc
        if (!s.withdrawalsEnabled) return invalid("Вывод средств временно недоступен")
        val m = s.withdrawMethods.firstOrNull { it.id == c.str("method") } ?: return invalid("Неизвестный способ вывода")
        val amount = c.str("amount").replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 }?.let(::round2)
            ?: return invalid("Некорректная сумма")
        val min = max(s.minWithdrawal, m.min)
        if (amount < min) return invalid("Минимальная сумма вывода — ${fmtMoney(min)} ₽")
        if (m.max > 0 && amount > m.max) return invalid("Максимальная сумма вывода — ${fmtMoney(m.max)} ₽")
        if (amount > s.availableBalance(acc)) return invalid("Недостаточно средств, доступных для вывода")
        var destination = c.str("destination")
        val bankId = c.str("bank_id").ifEmpty { null }
        val cardholder = c.str("cardholder").ifEmpty { null }
        val network = c.str("network").ifEmpty { null }
        when (m.id) {
            "sbp" -> {
                if (!Regex("""\+7\d{10}""").matches(destination)) return invalid("Укажите телефон в формате +7XXXXXXXXXX")
                if (bankId == null || bankId !in s.sbpBanks) return invalid("Выберите банк получателя")
            }
            "card" -> {
                destination = destination.filterNot { it == ' ' || it == '-' }
                if (!Regex("""\d{16,19}""").matches(destination)) return invalid("Некорректный номер карты")
                if (cardholder == null) return invalid("Укажите имя держателя карты")
            }
            "crypto" -> {
                if (destination.isEmpty() || destination.any { it.isWhitespace() }) return invalid("Укажите адрес кошелька")
                if (network == null) return invalid("Укажите сеть")
            }
        }
        val fee = round2(max(amount * m.feePercent / 100.0, m.feeMin) + m.feeFixed)
        val receive = round2(amount - fee)
        if (receive <= 0) return invalid("Сумма не покрывает комиссию")
        acc.balance = round2(acc.balance - amount)
        val w = Withdrawal(s.nextId(), acc.email, amount, m.id, destination, bankId, cardholder, network, fee, receive, s.now())
        s.withdrawals[w.id] = w
        return ok().put("payout_id", w.id).put("status", w.status).put("fee", fee).put("receive_amount", receive)
            .put("message", "Заявка на вывод создана. К получению: ${fmtMoney(receive)} ₽")
            .put("user", s.userJson(acc)).reply()
    }

    // ── update server ──────────────────────────────────────────────────────
    private fun version(): MockResponse {
        val apk = s.latestApk ?: return fail(404, "Сборка недоступна", "no_build")
        return ok().put("sha256", s.apkSha256()).put("size", apk.size).put("mtime", s.latestApkMtime)
            .put("download_url", "${s.url}/app/download/ConnectVPN.apk").reply()
    }

    private fun download(): MockResponse {
        val apk = s.latestApk ?: return fail(404, "Сборка недоступна", "no_build")
        return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().write(apk))
    }
}
