/*
 * Shows the user's referral promo code, lets them copy it, and shares an invite message together
 * with a copy of the installed APK. On creation the promo field is filled from Session first, then
 * Api.me() runs through retryApi and, on success, replaces promoCode, inviteDiscountPct and the
 * stats and rules texts. shareInvite reads those fields, copies the APK into the cache on the IO
 * dispatcher through prepareShareApkUri, and opens a chooser with a content URI that every
 * matching app may read. fmt formats every percentage and amount shown on screen.
 */
package pro.zenrobex.connectvpn.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import pro.zenrobex.connectvpn.R
import pro.zenrobex.connectvpn.data.Api
import pro.zenrobex.connectvpn.data.Session
import pro.zenrobex.connectvpn.data.me
import pro.zenrobex.connectvpn.databinding.ActivityInviteBinding
import java.io.File

/**
 * Invite screen:
 * - show promo, quick-copy
 * - localized invite text with dynamic discount percentage
 * - send/share [promo message + APK file] to external apps
 * - show short live stats (friends/earned)
 */
class InviteActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or coroutine touches the views.
     */
    private lateinit var b: ActivityInviteBinding
    /**
     * Stays 0.0 until the API call succeeds, so a share started earlier uses the message without a
     * discount.
     */
    private var inviteDiscountPct: Double = 0.0
    /**
     * Empty until Session or the API supplies a code; shareInvite then falls back to the text in
     * the promo field.
     */
    private var promoCode: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityInviteBinding.inflate(layoutInflater); setContentView(b.root)

        b.backBtn.setOnClickListener { finish() }
        // The field keeps its layout text when Session.promo is null.
        Session.promo?.let {
            promoCode = it
            b.promo.setText(it)
        }

        b.copyBtn.setOnClickListener {
            val p = b.promo.text?.toString().orEmpty()
            // The dash counts as no code, the same check shareInvite makes.
            if (p.isNotBlank() && p != "—") {
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("promo", p))
                Toast.makeText(this, getString(R.string.copied), Toast.LENGTH_SHORT).show()
            }
        }

        b.shareBtn.setOnClickListener {
            shareInvite()
        }

        // Pull fresh promo/stats from the API
        lifecycleScope.launch {
            // Only fails after both attempts in retryApi fail; the screen then keeps whatever
            // Session provided.
            runCatching { retryApi { Api.me() } }.onSuccess { m ->
                promoCode = m.promoCode
                // Periodic discount wins when positive; e.g. periodic 0 and lifetime 10 gives 10.
                inviteDiscountPct = if (m.refDiscountPeriodic > 0) m.refDiscountPeriodic else m.refDiscountLifetime
                b.promo.setText(promoCode)
                b.stats.setText(buildStatsText(m.referrals, m.referralEarned))
                b.referralRules.setText(
                    buildReferralRulesText(
                        m.refPercent,
                        m.refDiscountPeriodic,
                        m.refDiscountLifetime,
                    ),
                )
            }.onFailure {
                Toast.makeText(this@InviteActivity, getString(R.string.server_connection_error), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Whole values drop the fraction, so 15.0 becomes "15" while 12.5 stays "12.5".
     */
    private fun fmt(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

    private fun buildReferralRulesText(
        refPercent: Double,
        discPeriodic: Double,
        discLifetime: Double,
    ): String = getString(
        R.string.invite_referral_rules_dynamic,
        fmt(refPercent),
        fmt(discPeriodic),
        fmt(discLifetime),
    )

    private fun buildStatsText(referrals: Int, earned: Double): String {
        val invited = getString(R.string.invite_stats_invited, referrals)
        val earnedLine = getString(R.string.invite_stats_earned, fmt(earned))
        // Two lines: invited count and earned amount.
        return "$invited\n$earnedLine"
    }

    /**
     * The button is disabled while sharing so a second tap cannot start a parallel copy and
     * chooser.
     */
    private fun shareInvite() {
        lifecycleScope.launch {
            // If in-memory promo missing, fallback to visible promo field.
            val code = promoCode.ifBlank { b.promo.text?.toString().orEmpty() }.trim()
            if (code.isBlank() || code == "—") {
                Toast.makeText(this@InviteActivity, getString(R.string.promo_unavailable), Toast.LENGTH_SHORT).show()
                return@launch
            }

            b.shareBtn.isEnabled = false
            try {
                // Copying a full APK can take a while, so it runs off the main thread.
                val apkUri = withContext(Dispatchers.IO) { prepareShareApkUri() }
                if (apkUri == null) {
                    Toast.makeText(this@InviteActivity, getString(R.string.invite_share_failed), Toast.LENGTH_LONG).show()
                    return@launch
                }

                // Wording: discount% + promo code.
                val text = if (inviteDiscountPct > 0.0) {
                    getString(R.string.invite_share_message_with_discount, fmt(inviteDiscountPct), code)
                } else {
                    getString(R.string.invite_share_message_no_discount, code)
                }
                val i = Intent(Intent.ACTION_SEND).apply {
                    // A wildcard type lets apps that accept any attachment show up in the chooser.
                    type = "*/*"
                    putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    putExtra(Intent.EXTRA_TEXT, text)
                    putExtra(Intent.EXTRA_STREAM, apkUri)
                    // Attach the APK URI as clip data and grant read access to it.
                    clipData = ClipData.newUri(contentResolver, "ConnectVPN.apk", apkUri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // Grants read access explicitly to each package that resolves the send intent, in
                // addition to the flag on the intent.
                packageManager.queryIntentActivities(i, 0).forEach { ri ->
                    grantUriPermission(ri.activityInfo.packageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(Intent.createChooser(i, getString(R.string.invite_share_chooser)))
            } catch (e: Exception) {
                // The raw exception message is shown when there is one.
                val msg = e.message ?: getString(R.string.invite_share_failed)
                Toast.makeText(this@InviteActivity, msg, Toast.LENGTH_LONG).show()
            } finally {
                // Runs on every exit path, including the early return when no APK URI is
                // available.
                b.shareBtn.isEnabled = true
            }
        }
    }

    /**
     * Returns a shareable URI for a cached copy of the installed APK,
     * or null if the source APK is missing.
     */
    fun prepareShareApkUri(): Uri? {
        // sourceDir is the path of the installed base APK.
        val src = File(applicationInfo.sourceDir)
        if (!src.exists()) return null
        val cacheApk = File(cacheDir, "ConnectVPN-share.apk")
        // Recreate cache APK only when source APK changed (length+lastModified check).
        val needCopy = !cacheApk.exists() ||
            cacheApk.length() != src.length() ||
            cacheApk.lastModified() < src.lastModified()
        // Copies again when the cache is absent, differs in size, or is older; e.g. equal length
        // but a newer source still triggers a copy.
        if (needCopy) {
            src.inputStream().use { input ->
                cacheApk.outputStream().use { out -> input.copyTo(out) }
            }
        }
        // The authority is the package name plus ".fileprovider" and must match the FileProvider
        // declared for the app.
        return FileProvider.getUriForFile(this, "$packageName.fileprovider", cacheApk)
    }

    // Up to two attempts with a timeout each; waits briefly after the first failure.
    private suspend fun <T> retryApi(block: suspend () -> T): T {
        val attempts = 2
        var last: Exception? = null
        for (attempt in 0 until attempts) {
            try {
                // Each attempt gets 12 seconds; a timeout counts as a failure like any other
                // exception.
                return withTimeout(12_000) { block() }
            } catch (e: Exception) {
                last = e
                // Waits 900 ms only between the first and second attempt, not after the last.
                if (attempt == 0) delay(900)
            }
        }
        // Rethrows the failure from the final attempt.
        throw last ?: RuntimeException("network error")
    }
}
