/*
 * Immutable account state: email and its verification, optional phone fields, admin flag, referral
 * figures, subscription state, and two-factor setting.
 */
package pro.zenrobex.connectvpn.data

/**
 * Only the three phone fields may be null; every other field must be supplied.
 */
data class Profile(
    val email: String, val emailVerified: Boolean,
    val phoneCountry: String?, val phoneNumber: String?, val phoneE164: String?,
    val isAdmin: Boolean,
    // Реферальный модуль
    val balance: Double,
    val promoCode: String,
    val canApplyReferralPromo: Boolean,
    val referralPromoHoursLeft: Double,
    val referrals: Int,
    val referralEarned: Double,
    val refPercent: Double,
    val refDiscountPeriodic: Double,
    val refDiscountLifetime: Double,
    // Подписка: вкл/выкл, бессрочная, срок; вход 2FA.
    val subActive: Boolean,
    val subLifetime: Boolean,
    val subExpiryMs: Long,
    val twoFactorEnabled: Boolean,
)
