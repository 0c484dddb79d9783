package pro.zenrobex.connectvpn.data

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

import pro.zenrobex.connectvpn.ConnectApp
import pro.zenrobex.connectvpn.widget.ConnectVpnWidgetUpdater

private val EMPTY = ByteArray(0).toRequestBody()

/** Facade over the site's HTTP API. */
object Api {

    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val baseUrl: String get() = "https://api.example".trimEnd('/')

    private fun reqBuilder(path: String): Request.Builder {
        val b = Request.Builder()
            .url(baseUrl + path)
            .header("Accept", "application/json")
            .header("X-Platform", "mobile")
            .header("X-Device-Id", DeviceIdentity.id())
            .header("X-Device-Name", DeviceIdentity.name())
        Session.token?.let { b.header("Authorization", "Bearer $it") }
        return b
    }

    private fun body(resp: Response): JSONObject =
        (resp.body?.string() ?: "").let { if (it.isBlank()) JSONObject() else JSONObject(it) }

    private fun Response.apiError(o: JSONObject, fallback: String): ApiException {
        val code = o.optString("error").ifBlank { null }
        val msg = when {
            code == "wrong_password" -> o.optString("message", "Неверный пароль.")
            this.code == 401 && code == null -> "Не авторизован"
            o.has("message") -> o.optString("message", fallback)
            code != null -> code
            else -> o.firstError(fallback)
        }
        return ApiException(msg, this.code, code)
    }

    // ---------------- Auth ----------------

    /** POST /app/api/auth/login — может дать двухшаговый вход (2FA). */
    suspend fun auth(email: String, password: String): AuthResult = withContext(Dispatchers.IO) {
        val payload = JSONObject().put("email", email).put("password", password)
        val req = reqBuilder("/app/api/auth/login")
            .post(payload.toString().toRequestBody(Http.JSON)).build()
        client.newCall(req).execute().use { resp ->
            val o = body(resp)
            if (resp.code == 422) throw resp.apiError(o, "Неверные данные")
            if (o.optString("step") == "2fa")
                return@withContext AuthResult.TwoFactor(o.optString("login_token"))
            if (!resp.isSuccessful) throw resp.apiError(o, "Не удалось войти")
            saveToken(o)
            return@withContext AuthResult.Ready(parseUser(o.getJSONObject("user")))
        }
    }

    suspend fun twoFactorVerifyLogin(loginToken: String, code: String): AuthResult = withContext(Dispatchers.IO) {
        val payload = JSONObject().put("login_token", loginToken).put("code", code)
        val req = reqBuilder("/app/api/auth/2fa/verify-login")
            .post(payload.toString().toRequestBody(Http.JSON)).build()
        client.newCall(req).execute().use { resp ->
            val o = body(resp)
            if (resp.code == 422) throw resp.apiError(o, "Неверные данные")
            if (!resp.isSuccessful) throw resp.apiError(o, "Неверный код")
            saveToken(o)
            return@withContext AuthResult.Ready(parseUser(o.getJSONObject("user")))
        }
    }

    suspend fun applyPromo(code: String): PromoApplyResult = withContext(Dispatchers.IO) {
        val payload = JSONObject().put("code", code)
        val req = reqBuilder("/app/api/promo/referral")
            .post(payload.toString().toRequestBody(Http.JSON)).build()
        client.newCall(req).execute().use { resp ->
            val body = body(resp)
            if (resp.code == 422) throw resp.apiError(body, "Неверные данные")
            if (!resp.isSuccessful) throw resp.apiError(body, "Не удалось активировать")
            return@withContext PromoApplyResult(
                profile = parseUser(body.getJSONObject("user")),
                bonusDays = body.optInt("bonus_days", 0),
                message = body.optString("message").ifBlank { null },
            )
        }
    }

    suspend fun twoFactorSetup(): TwoFactorSetupResult = withContext(Dispatchers.IO) {
        val req = reqBuilder("/app/api/me/2fa/setup").post(EMPTY).build()
        client.newCall(req).execute().use { resp ->
            val o = body(resp)
            if (!resp.isSuccessful) throw resp.apiError(o, "Не удалось включить 2FA")
            return@withContext TwoFactorSetupResult(
                secret = o.getString("secret"),
                otpauthUrl = o.getString("otpauth_url"),
                qrDataUrl = o.getString("qr_data_url"),
            )
        }
    }

    suspend fun twoFactorConfirm(code: String): Profile = withContext(Dispatchers.IO) {
        val payload = JSONObject().put("code", code)
        val req = reqBuilder("/app/api/me/2fa/confirm")
            .post(payload.toString().toRequestBody(Http.JSON)).build()
        client.newCall(req).execute().use { resp ->
            val o = body(resp)
            if (resp.code == 422) throw resp.apiError(o, "Неверные данные")
            if (!resp.isSuccessful) throw resp.apiError(o, "Не удалось подтвердить")
            return@withContext parseUser(o.getJSONObject("user"))
        }
    }

    suspend fun twoFactorDisable(code: String): Profile = withContext(Dispatchers.IO) {
        val payload = JSONObject().put("code", code)
        val req = reqBuilder("/app/api/me/2fa/disable")
            .post(payload.toString().toRequestBody(Http.JSON)).build()
        client.newCall(req).execute().use { resp ->
            val o = body(resp)
            if (resp.code == 422) throw resp.apiError(o, "Неверные данные")
            if (!resp.isSuccessful) throw resp.apiError(o, "Не удалось отключить")
            return@withContext parseUser(o.getJSONObject("user"))
        }
    }

    // ---------------- Email verification + phone ----------------

    suspend fun emailVerifyCode(code: String): EmailVerifyResult = withContext(Dispatchers.IO) {
        val payload = JSONObject().put("code", code.trim())
        val req = reqBuilder("/app/api/email/verify-call")
            .post(payload.toString().toRequestBody(Http.JSON)).build()
        client.newCall(req).execute().use { resp ->
            if (resp.code == 204) return@withContext EmailVerifyResult.Verified
            val o = body(resp)
            if (resp.code == 422) throw resp.apiError(o, "Неверный код")
            return@withContext EmailVerifyResult.Calling(
                maskedPhone = o.optString("masked_phone", ""),
                message = o.optString("message", "Вам поступит звонок. Продиктуйте код."),
            )
        }
    }

    suspend fun emailResendCode(): String = withContext(Dispatchers.IO) {
        val req = reqBuilder("/app/api/email/verification/resend").post(EMPTY).build()
        client.newCall(req).execute().use { resp ->
            val o = body(resp)
            if (resp.code == 422) throw resp.apiError(o, "Не удалось отправить код")
            return@withContext o.optString("message", "Код отправлен на почту")
        }
    }

    suspend fun emailSkip(): Profile = withContext(Dispatchers.IO) {
        val req = reqBuilder("/app/api/me/email/skip").post(EMPTY).build()
        client.newCall(req).execute().use { resp ->
            val o = body(resp)
            if (!resp.isSuccessful) throw resp.apiError(o, "Не удалось")
            return@withContext parseUser(o.getJSONObject("user"))
        }
    }

    suspend fun savePhone(countryCode: String, phone: String): Profile = withContext(Dispatchers.IO) {
        val payload = JSONObject().put("phone_country", countryCode.trim()).put("phone_number", phone.trim())
        val req = reqBuilder("/app/api/me/phone")
            .post(payload.toString().toRequestBody(Http.JSON)).build()
        client.newCall(req).execute().use { resp ->
            val o = body(resp)
            if (resp.code == 422) throw resp.apiError(o, "Некорректный номер")
            if (!resp.isSuccessful) throw resp.apiError(o, "Не удалось сохранить")
            return@withContext parseUser(o.getJSONObject("user"))
        }
    }

    suspend fun register(email: String, password: String): Profile = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("email", email).put("password", password).put("confirm_password", password)
        val req = reqBuilder("/app/api/auth/register")
            .post(payload.toString().toRequestBody(Http.JSON)).build()
        client.newCall(req).execute().use { resp ->
            val o = body(resp)
            if (resp.code == 422) throw resp.apiError(o, "Неверные данные")
            if (!resp.isSuccessful) throw resp.apiError(o, "Не удалось зарегистрироваться")
            saveToken(o)
            return@withContext parseUser(o.getJSONObject("user"))
        }
    }

    private fun saveToken(o: JSONObject) {
        val token = o.optString("token").trim()
        if (token.isBlank()) throw ApiException("Сервер не выдал токен авторизации")
        Session.token = token
    }

    suspend fun login(email: String, password: String): Profile = withContext(Dispatchers.IO) {
        val result = auth(email, password)
        return@withContext when (result) {
            is AuthResult.Ready -> result.profile
            is AuthResult.TwoFactor -> throw ApiException(
                "Для входа нужен код двухфакторной защиты. Используйте вход в приложение с подтверждением.")
        }
    }

    suspend fun logout() {
        withContext(Dispatchers.IO) {
            runCatching {
                client.newCall(reqBuilder("/app/api/auth/logout").post(EMPTY).build())
                    .execute().use { }
            }
            Session.clear()
        }
    }

    suspend fun passwordForgot(email: String): String = withContext(Dispatchers.IO) {
        val payload = JSONObject().put("email", email)
        val req = reqBuilder("/app/api/password/forgot")
            .post(payload.toString().toRequestBody(Http.JSON)).build()
        client.newCall(req).execute().use { resp ->
            val o = body(resp)
            if (resp.code == 422) throw resp.apiError(o, "Неверные данные")
            if (!resp.isSuccessful) throw resp.apiError(o, "Не удалось отправить код")
            return@withContext o.optString("message", "Код отправлен на почту")
        }
    }

    suspend fun passwordCheckCode(email: String, code: String) {
        withContext(Dispatchers.IO) {
            val payload = JSONObject().put("email", email).put("code", code.trim())
            val req = reqBuilder("/app/api/password/check-code")
                .post(payload.toString().toRequestBody(Http.JSON)).build()
            client.newCall(req).execute().use { resp ->
                val o = body(resp)
                if (resp.code == 422) throw resp.apiError(o, "Неверный код")
                if (!resp.isSuccessful) throw resp.apiError(o, "Неверный код")
            }
        }
    }

    suspend fun passwordReset(email: String, code: String, password: String, confirmation: String) {
        withContext(Dispatchers.IO) {
            val payload = JSONObject()
                .put("email", email).put("code", code.trim())
                .put("password", password).put("password_confirmation", confirmation)
            val req = reqBuilder("/app/api/password/reset")
                .post(payload.toString().toRequestBody(Http.JSON)).build()
            client.newCall(req).execute().use { resp ->
                val o = body(resp)
                if (resp.code == 422) throw resp.apiError(o, "Неверные данные")
                if (!resp.isSuccessful) throw resp.apiError(o, "Не удалось сменить пароль")
            }
        }
    }

    // ---------------- Profile ----------------

    suspend fun me(): Profile = withContext(Dispatchers.IO) {
        client.newCall(reqBuilder("/app/api/me").build()).execute().use { resp ->
            val o = body(resp)
            if (!resp.isSuccessful) throw resp.apiError(o, "Не удалось загрузить профиль")
            return@withContext parseUser(o.optJSONObject("user") ?: o)
        }
    }

    // ---------------- Support / Поддержка ----------------

    suspend fun tickets(closed: Boolean = false): SupportTicketsResult = withContext(Dispatchers.IO) {
        val q = if (closed) "?closed=1" else ""
        client.newCall(reqBuilder("/app/api/support/tickets$q").build()).execute().use { resp ->
            val o = body(resp)
            if (!resp.isSuccessful) throw resp.apiError(o, "Не удалось загрузить обращения")
            return@withContext SupportTicketsResult(closed, parseTickets(o.optJSONArray("tickets")))
        }
    }

    suspend fun ticket(id: Long): SupportTicket = withContext(Dispatchers.IO) {
        client.newCall(reqBuilder("/app/api/support/tickets/$id").build()).execute().use { resp ->
            val o = body(resp)
            if (resp.code == 404) throw ApiException("Обращение не найдено", 404)
            if (!resp.isSuccessful) throw resp.apiError(o, "Не удалось загрузить обращение")
            return@withContext parseTicket(o.getJSONObject("ticket"))
        }
    }

    suspend fun createTicket(
        subject: String,
        body: String,
        fileName: String?,
        fileBytes: ByteArray?,
    ): SupportTicket = withContext(Dispatchers.IO) {
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("subject", subject.trim())
            .addFormDataPart("body", body.trim())
        if (fileBytes != null && !fileName.isNullOrBlank()) {
            multipart.addFormDataPart(
                "attachment", fileName,
                fileBytes.toRequestBody("application/octet-stream".toMediaType()),
            )
        }
        val req = reqBuilder("/app/api/support/tickets").post(multipart.build()).build()
        client.newCall(req).execute().use { resp ->
            val o = body(resp)
            if (resp.code == 422) throw resp.apiError(o, "Проверьте текст обращения")
            if (!resp.isSuccessful) throw resp.apiError(o, "Не удалось отправить")
            return@withContext parseTicket(o.getJSONObject("ticket"))
        }
    }

    suspend fun replyTicket(id: Long, body: String): SupportTicket = withContext(Dispatchers.IO) {
        val payload = JSONObject().put("body", body)
        val req = reqBuilder("/app/api/support/tickets/$id/reply")
            .post(payload.toString().toRequestBody(Http.JSON)).build()
        client.newCall(req).execute().use { resp ->
            val o = body(resp)
            if (resp.code == 422) throw resp.apiError(o, "Проверьте сообщение")
            if (!resp.isSuccessful) throw resp.apiError(o, "Не удалось отправить")
            return@withContext parseTicket(o.getJSONObject("ticket"))
        }
    }

    private fun parseTickets(arr: JSONArray?): List<SupportTicket> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { parseTicket(arr.getJSONObject(it)) }
    }

    private fun parseTicket(o: JSONObject): SupportTicket {
        val messages = buildList {
            o.optJSONArray("messages")?.let { msgs ->
                for (i in 0 until msgs.length()) {
                    val m = msgs.getJSONObject(i)
                    add(SupportTicketMessage(
                        id = m.optLong(""),
                        isStaff = m.optBoolean("is_staff"),
                        body = m.optString("body"),
                        createdAt = m.optString("created_at"),
                    ))
                }
            }
        }
        return SupportTicket(
            id = o.optLong(""),
            subject = o.optString("subject"),
            status = o.optString("status"),
            unread = o.optBoolean("unread"),
            lastMessageAt = o.optString("last_message_at"),
            messages = messages,
        )
    }

    suspend fun supportLinks(): SupportLinks = withContext(Dispatchers.IO) {
        client.newCall(reqBuilder("/app/api/support/links").build()).execute().use { resp ->
            val o = body(resp)
            if (!resp.isSuccessful) throw resp.apiError(o, "Не удалось загрузить ссылки")
            return@withContext SupportLinks(
                telegramBot = o.optString("telegram_bot").ifBlank { null },
                email = o.optString("email").ifBlank { null },
            )
        }
    }

    // ---------------- Subscription ----------------

    suspend fun plans(): PlansResult = withContext(Dispatchers.IO) {
        client.newCall(reqBuilder("/app/api/plans").build()).execute().use { resp ->
            val o = body(resp)
            if (!resp.isSuccessful) throw resp.apiError(o, "Не удалось загрузить тарифы")
            val arr = o.getJSONArray("plans")
            val plans = (0 until arr.length()).map {
                val p = arr.getJSONObject(it)
                Plan(
                    code = p.getString("code"),
                    name = p.optString("name"),
                    priceRub = p.getDouble("price_rub"),
                    days = p.getInt("days"),
                    badge = p.optString("badge").ifBlank { null },
                    description = p.optString("description").ifBlank { null },
                    discountPct = p.optInt("discount_pct", 0),
                    features = buildList {
                        p.optJSONArray("features")?.let { f ->
                            for (i in 0 until f.length()) add(f.getString(i))
                        }
                    },
                )
            }
            return@withContext PlansResult(
                plans = plans,
                balance = o.optDouble("balance", 0.0),
                promoCode = o.optString("promo_code").ifBlank { null },
            )
        }
    }

    suspend fun subscription(): SubscriptionInfo = withContext(Dispatchers.IO) {
        client.newCall(reqBuilder("/app/api/subscription").build()).execute().use { resp ->
            val o = body(resp)
            if (resp.code == 404)
                return@withContext SubscriptionInfo(false, false, 0, null, emptyList())
            if (!resp.isSuccessful) throw resp.apiError(o, "Не удалось загрузить подписку")
            val payments = buildList {
                o.optJSONArray("payments")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val p = arr.getJSONObject(i)
                        add(Payment(
                            provider = p.getString("provider"),
                            planCode = p.optString("plan_code").ifBlank { null },
                            amountRub = p.getDouble("amount_rub"),
                            kind = p.optString("kind").ifBlank { null },
                            paidAt = p.getString("paid_at"),
                        ))
                    }
                }
            }
            return@withContext SubscriptionInfo(
                hasSubscription = o.optBoolean("has_subscription", true),
                lifetime = o.optBoolean("lifetime"),
                expiryMs = o.optLong("expiry_ms"),
                nextPlan = o.optString("next_plan").ifBlank { null },
                payments = payments,
            )
        }
    }

    // ---------------- Withdrawals ----------------

    suspend fun withdrawMeta(): WithdrawMetaResult = withContext(Dispatchers.IO) {
        client.newCall(reqBuilder("/app/api/me/withdrawals/meta").build()).execute().use { resp ->
            val o = body(resp)
            if (!resp.isSuccessful) throw resp.apiError(o, "Не удалось загрузить данные")
            val methods = buildList {
                o.optJSONArray("methods")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val m = arr.getJSONObject(i)
                        add(WithdrawMethodOption(
                            code = m.getString("code"),
                            label = m.optString("label").ifBlank { m.getString("code") },
                        ))
                    }
                }
            }
            val banks = buildList {
                o.optJSONArray("banks")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val b = arr.getJSONObject(i)
                        add(BankOption(
                            code = b.getString("code"),
                            label = b.optString("label").ifBlank { b.getString("code") },
                            exampleLength = b.optInt("example_length", 12),
                        ))
                    }
                }
            }
            val cardNetworks = buildList {
                o.optJSONArray("card_networks")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val n = arr.getJSONObject(i)
                        add(CardNetworkOption(
                            code = n.getString("code"),
                            label = n.optString("label").ifBlank { n.getString("code") },
                            exampleLength = n.optInt("example_length", 16),
                        ))
                    }
                }
            }
            return@withContext WithdrawMetaResult(
                minAmount = o.optDouble("min_amount", 0.0),
                maxAmount = o.optDouble("max_amount", 0.0),
                methods = methods,
                banks = banks,
                cardNetworks = cardNetworks,
            )
        }
    }

    suspend fun createWithdrawal(
        amount: Double,
        method: String,
        destination: String,
        bankId: String? = null,
        cardholder: String? = null,
        network: String? = null,
    ): WithdrawCreateResult = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("amount", amount)
            .put("method", method)
            .put("destination", destination)
        if (!bankId.isNullOrBlank()) payload.put("bank_id", bankId)
        if (!cardholder.isNullOrBlank()) payload.put("cardholder", cardholder.trim())
        if (!network.isNullOrBlank()) payload.put("network", network.trim())
        val req = reqBuilder("/app/api/me/withdrawals")
            .post(payload.toString().toRequestBody(Http.JSON)).build()
        client.newCall(req).execute().use { resp ->
            val o = body(resp)
            if (resp.code == 422) throw resp.apiError(o, "Неверные данные")
            if (!resp.isSuccessful) throw resp.apiError(o, "Не удалось оформить вывод")
            return@withContext WithdrawCreateResult(
                success = o.optBoolean("success", true),
                message = o.optString("message").ifBlank { null },
                withdrawal = o.optJSONObject("withdrawal")?.let { w ->
                    Withdrawal(
                        id = w.optLong("id"),
                        amountRub = w.optDouble("amount_rub"),
                        method = w.optString("method"),
                        status = w.optString("status"),
                        statusLabel = w.optString("status_label").ifBlank { null },
                        createdAt = w.optString("created_at").ifBlank { null },
                    )
                },
                profile = o.optJSONObject("user")?.let { parseUser(it) },
            )
        }
    }

    // ---------------- Payments ----------------

    suspend fun purchase(plan: String, useBalance: Boolean): PurchaseResult =
        payCall("/app/api/purchase", plan, useBalance)

    suspend fun renew(plan: String, useBalance: Boolean): PurchaseResult =
        payCall("/app/api/renew", plan, useBalance)

    private suspend fun payCall(path: String, plan: String, useBalance: Boolean): PurchaseResult =
        withContext(Dispatchers.IO) {
            val payload = JSONObject().put("plan", plan).put("use_balance", useBalance)
            val req = reqBuilder(path).post(payload.toString().toRequestBody(Http.JSON)).build()
            client.newCall(req).execute().use { resp ->
                val o = body(resp)
                if (resp.code == 422) throw resp.apiError(o, "Неверные данные")
                if (!resp.isSuccessful) throw resp.apiError(o, "Не удалось создать платёж")
                return@withContext PurchaseResult(
                    status = o.getString("status"),
                    paymentUrl = o.optString("payment_url").ifBlank { null },
                    message = o.optString("message").ifBlank { null },
                    paymentId = o.optLong("payment_id"),
                    expirationDatetime = o.optString("expiration_datetime").ifBlank { null },
                )
            }
        }

    suspend fun paymentStatus(paymentId: Long): PaymentStatusResult = withContext(Dispatchers.IO) {
        client.newCall(reqBuilder("/app/api/payments/$paymentId").build()).execute()
            .use { resp ->
                val o = body(resp)
                if (!resp.isSuccessful) throw resp.apiError(o, "Не удалось проверить статус")
                return@withContext PaymentStatusResult(
                    status = o.getString("status"),
                    paid = o.optBoolean("paid"),
                    statusDescription = o.optString("status_description").ifBlank { null },
                    paidAmount = o.optDouble("paid_amount", 0.0),
                    refundableAmount = o.optDouble("refundable_amount", 0.0),
                    canRefund = o.optBoolean("can_refund"),
                )
            }
    }

    /** POST /app/api/payments/{id}/cancel — отмена платежа. */
    suspend fun paymentCancel(paymentId: Long): Boolean = withContext(Dispatchers.IO) {
        val req = reqBuilder("/app/api/payments/$paymentId/cancel").post(EMPTY).build()
        client.newCall(req).execute().use { resp ->
            val o = body(resp)
            return@withContext resp.isSuccessful && o.optBoolean("cancelled", true)
        }
    }

    // ---------------- Dev / тестовая связь ----------------

    /** POST /app/api/test-access — тестовый доступ. */
    suspend fun testAccess(): Profile = withContext(Dispatchers.IO) {
        val req = reqBuilder("/app/api/test-access").post(EMPTY).build()
        client.newCall(req).execute().use { resp ->
            val o = body(resp)
            if (!resp.isSuccessful) throw resp.apiError(o, "Не удалось активировать тестовый доступ")
            return@withContext parseUser(o.getJSONObject("user"))
        }
    }

    // ---------------- User parsing ----------------

    private fun parseUser(u: JSONObject): Profile {
        val sub = u.optJSONObject("subscription")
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
            hasSubscription = sub?.optBoolean("active") ?: false,
            lifetime = sub?.optBoolean("lifetime") ?: false,
            subExpiryMs = sub?.optLong("expiry_ms") ?: -1L,
            twoFactorEnabled = u.optBoolean("two_factor_enabled"),
        )
        Session.email = p.email
        Session.emailVerified = p.emailVerified
        Session.admin = p.isAdmin
        Session.promo = p.promoCode
        Session.balance = p.balance
        Session.subExpiryMs = p.subExpiryMs
        runCatching { ConnectVpnWidgetUpdater.updateAll(ConnectApp.getInstance(), false) }
        return p
    }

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
    private fun resolveTraffic(o: JSONObject, link: String, linkType: String): Pair<Long, Long> {
        val used = if (o.has("used_bytes")) o.optLong("used_bytes") else -1L
        val total = if (o.has("total_bytes")) o.optLong("total_bytes") else -1L
        if (used >= 0L && total >= 0L) return used to total
        val header = fetchSubscriptionUserinfo(link, linkType) ?: return used to total
        return (if (used < 0L) header.first else used) to (if (total < 0L) header.second else total)
    }

    private fun fetchSubscriptionUserinfo(link: String, linkType: String): Pair<Long, Long>? {
        if (!linkType.equals("sub", ignoreCase = true)) return null
        if (!link.startsWith("http://") && !link.startsWith("https://")) return null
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
                    found = true
                }
            }
        }
        if (!found) return null
        return (upload + download) to total
    }

    private fun parseSubscriptionLinks(o: JSONObject): List<SubscriptionEndpoint> {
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
        return out.filter { seen.add(it.link) }.sortedBy { it.order }
    }
}

data class PromoApplyResult(
    val profile: Profile,
    val bonusDays: Int,
    val message: String?,
)
