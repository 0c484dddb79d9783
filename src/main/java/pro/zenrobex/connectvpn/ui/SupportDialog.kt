package pro.zenrobex.connectvpn.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import pro.zenrobex.connectvpn.R
import pro.zenrobex.connectvpn.data.Api
import pro.zenrobex.connectvpn.data.supportLinks
import java.util.Locale

/**
 * Shared "support" flow: prompts the user to pick Telegram or the website.
 * Opens the official Telegram app via the `tg://` deep link when available.
 */
object SupportDialog {

    fun show(activity: Activity) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_support_options, null)
        val telegramBtn = view.findViewById<MaterialButton>(R.id.support_telegram_btn)
        val siteBtn = view.findViewById<MaterialButton>(R.id.support_site_btn)
        val closeBtn = view.findViewById<MaterialButton>(R.id.support_close_btn)

        val dialog = MaterialAlertDialogBuilder(activity, R.style.ThemeOverlay_ConnectVPN_AlertDialog)
            .setView(view)
            .create()

        telegramBtn.setOnClickListener {
            openTelegram(activity)
            dialog.dismiss()
        }
        siteBtn.setOnClickListener {
            // siteUrl is read at click time, so a value loaded by prefetch after show() still
            // applies.
            openExternal(activity, normalizeWebUrl(siteUrl, DEFAULT_SITE_URL))
            dialog.dismiss()
        }
        closeBtn.setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

    private fun openTelegram(activity: Activity) {
        val url = normalizeWebUrl(telegramUrl, DEFAULT_TELEGRAM_URL)
        val username = extractTelegramUsername(url)

        if (!username.isNullOrBlank()) {
            val deepLink = Uri.parse("tg://resolve?domain=$username")

            // setPackage limits the first attempt to the official client. Checking resolveActivity
            // first avoids starting an intent that nothing can handle.
            val tgIntent = Intent(Intent.ACTION_VIEW, deepLink).setPackage("org.telegram.messenger")
            if (tgIntent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(tgIntent)
                return
            }

            val anyTgIntent = Intent(Intent.ACTION_VIEW, deepLink)
            if (anyTgIntent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(anyTgIntent)
                return
            }
        }

        openExternal(activity, url)
    }

    private fun openExternal(activity: Activity, url: String) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        if (browserIntent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(browserIntent)
            return
        }
        Toast.makeText(activity, activity.getString(R.string.support_open_failed), Toast.LENGTH_LONG).show()
    }

    private fun normalizeWebUrl(raw: String, fallback: String): String {
        val trimmed = raw.trim().ifBlank { fallback }
        val withScheme = when {
            trimmed.startsWith("@") -> "https://t.me/${trimmed.removePrefix("@")}"
            trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            else -> "https://$trimmed"
        }
        return withScheme
    }

    private fun extractTelegramUsername(url: String): String? {
        val parsed = Uri.parse(url)
        val host = parsed.host?.lowercase(Locale.ROOT) ?: return null
        if (!host.contains("t.me") && !host.contains("telegram.me")) return null

        val segments = parsed.pathSegments
        val rawUsername = segments.firstOrNull()?.trim().orEmpty().removePrefix("@")
        if (rawUsername.isBlank()) return null
        // These first segments are not usernames, so such links stay on the web URL.
        if (rawUsername.equals("joinchat", ignoreCase = true) || rawUsername.equals("c", ignoreCase = true)) return null
        return rawUsername
    }

    /**
     * Written by prefetch on the main thread and read at click time. Each keeps its previous value
     * until a fetch succeeds.
     */
    internal var siteUrl: String = DEFAULT_SITE_URL
    internal var telegramUrl: String = DEFAULT_TELEGRAM_URL

    fun prefetch(owner: LifecycleOwner) {
        owner.lifecycleScope.launch {
            // Any failure leaves the current links unchanged. Blank fields fall back to their
            // defaults one by one.
            val links = runCatching { Api.supportLinks() }.getOrNull() ?: return@launch
            siteUrl = links.siteUrl.ifBlank { DEFAULT_SITE_URL }
            telegramUrl = links.telegramUrl.ifBlank { DEFAULT_TELEGRAM_URL }
        }
    }

    private const val DEFAULT_SITE_URL = "https://support-site.example"
    private const val DEFAULT_TELEGRAM_URL = "t.me/example_support"
}
