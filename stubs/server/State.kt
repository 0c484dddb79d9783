// Stand-in for the app's own HTTP API server and update server, for tests and local runs; not the
// real server. This file holds its in-memory state: plain mutable classes that the server keeps in
// public maps and lists of ApiServer, so test code can read them and (only test code) change them.
package stubs.server

import java.util.concurrent.CopyOnWriteArrayList

/** A one-time e-mail code (verification or password reset). */
class OneTimeCode(val code: String, val expiresAt: Long)

class Account(
    /** Lower-cased e-mail; also the key in [ApiServer.accounts]. */
    val email: String,
    var password: String,
    val registeredAt: Long,
    /** The account's own referral promo code. */
    val promoCode: String,
    /** Secret part of the account's subscription URL (`<base>/sub/<subToken>`). */
    val subToken: String,
    /** UUID used in the account's vless:// links. */
    val vlessId: String,
) {
    var emailVerified = false
    var emailSkipped = false
    var trialUsed = false
    var verifyCode: OneTimeCode? = null
    var resetCode: OneTimeCode? = null

    var phoneCountry: String? = null
    var phoneNumber: String? = null
    var phoneE164: String? = null

    var isAdmin = false
    var balance = 0.0

    /** E-mail of the account whose promo code this one applied. */
    var referredBy: String? = null
    var referrals = 0
    var referralEarned = 0.0

    /** Active TOTP secret (base32) while [twoFactorEnabled]. */
    var twoFactorSecret: String? = null
    var twoFactorEnabled = false
    /** Secret handed out by 2fa/setup and not yet confirmed. */
    var pendingTwoFactorSecret: String? = null

    /** Subscription end in epoch ms; -1 = none. A lifetime subscription sets [lifetime]. */
    var expiryMs = -1L
    var lifetime = false

    /** Traffic counters reported in the subscription-userinfo header. */
    var uploadBytes = 0L
    var downloadBytes = 0L

    fun subscriptionActive(now: Long): Boolean = lifetime || expiryMs > now
}

class Payment(
    val id: Long,
    val accountEmail: String,
    val plan: String,
    val amount: Double,
    /** "balance" or "card". */
    val method: String,
    /** "purchase" or "renew". */
    val kind: String,
    val createdAt: Long,
) {
    /** Nothing in the server sets this for card payments: only test code marks a payment paid. */
    var paid = false
    var canceled = false
    /** Set by the server once the paid payment has extended the subscription. */
    var delivered = false

    val status: String get() = when {
        paid -> "paid"
        canceled -> "canceled"
        else -> "pending"
    }
}

/** A referral reward credited to [referrerEmail]; held back from withdrawal for hold_hours. */
class ReferralCredit(
    val referrerEmail: String,
    val fromEmail: String,
    val paymentId: Long,
    val amount: Double,
    val at: Long,
)

class Attachment(val name: String, val bytes: ByteArray)

class TicketMessage(
    val id: Long,
    val isStaff: Boolean,
    val body: String,
    val createdAt: Long,
)

class Ticket(
    val id: Long,
    val accountEmail: String,
    val subject: String,
    val createdAt: Long,
) {
    /** "open" or "closed"; only test code closes a ticket. */
    var status = "open"
    val messages: MutableList<TicketMessage> = CopyOnWriteArrayList()
    val attachments: MutableList<Attachment> = CopyOnWriteArrayList()
    /** Id of the last message the owner has seen; staff messages after it count as unread. */
    var readUpTo = 0L

    val unread: Boolean get() = messages.any { it.isStaff && it.id > readUpTo }
    val lastMessageAt: Long get() = messages.maxOfOrNull { it.createdAt } ?: createdAt
}

class Withdrawal(
    val id: Long,
    val accountEmail: String,
    val amount: Double,
    val method: String,
    val destination: String,
    val bankId: String?,
    val cardholder: String?,
    val network: String?,
    val fee: Double,
    val receiveAmount: Double,
    val createdAt: Long,
) {
    var status = "pending"
}

/** A sent e-mail: recipient, the code it carries, and its full text. */
data class Mail(val to: String, val code: String, val text: String)

/** A withdrawal method as announced by withdraw/meta and enforced by withdraw/create. */
class WithdrawMethodSpec(
    val id: String,
    val title: String,
    val min: Double,
    val max: Double,
    val feePercent: Double,
    val feeMin: Double,
    val feeFixed: Double,
)

/** A plan as listed by /plans; days = 0 for the lifetime plan. */
class PlanSpec(val plan: String, val days: Int, val price: Double) {
    val isLifetime: Boolean get() = plan == "lifetime"
}
