/*
 * Stores the app's UI language as a tag in Session.languageTag and applies it through AppCompat's
 * per-app locale setting, allowing only the tags in a fixed list. apply replaces an unknown tag
 * with "ru", saves the tag and then sets the application locales. applySaved re-applies the stored
 * tag, and current maps the stored tag to its list entry. showPicker builds a dialog with one row
 * per supported language and marks the one active when it opens. Tapping a row applies that
 * language unless it is already current, then closes the dialog.
 */
package pro.zenrobex.connectvpn.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import com.google.android.material.button.MaterialButton
import pro.zenrobex.connectvpn.R
import pro.zenrobex.connectvpn.data.Session

object LanguageManager {
    /**
     * The order matters: the first entry is what current() falls back to, and the picker shows its
     * rows in this order.
     */
    private val supported = listOf(
        AppLanguage("ru", R.drawable.lang_ru, R.string.language_russian),
        AppLanguage("en", R.drawable.lang_en, R.string.language_english),
        AppLanguage("uz", R.drawable.lang_uz, R.string.language_uzbek),
        AppLanguage("tg", R.drawable.lang_tg, R.string.language_tajik),
        AppLanguage("ky", R.drawable.lang_ky, R.string.language_kyrgyz),
        AppLanguage("kk", R.drawable.lang_kk, R.string.language_kazakh),
        AppLanguage("hy", R.drawable.lang_hy, R.string.language_armenian),
        AppLanguage("ka", R.drawable.lang_ka, R.string.language_georgian),
    )

    fun applySaved() = apply(Session.languageTag)

    /**
     * A stored tag that matches no entry, such as an empty one, resolves to the first entry, "ru".
     */
    fun current(): AppLanguage = supported.firstOrNull { it.tag == Session.languageTag } ?: supported.first()

    fun applyToButton(button: ImageView) {
        button.setImageResource(current().flagRes)
    }

    fun apply(tag: String) {
        // Unsupported tags fall back to Russian.
        val normalized = supported.firstOrNull { it.tag == tag }?.tag ?: "ru"
        // The tag is saved before the locale change, so current() and applySaved already read the
        // new value.
        Session.languageTag = normalized
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(normalized))
    }

    fun showPicker(activity: AppCompatActivity) {
        val currentTag = current().tag
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.dialog_language_picker, null)
        val list = view.findViewById<LinearLayout>(R.id.language_list)
        val closeBtn = view.findViewById<MaterialButton>(R.id.language_close_btn)
        val dialog = AppCompatDialog(activity)
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        supported.forEach { lang ->
            val row = inflater.inflate(R.layout.item_language_option, list, false)
            // The checkmark follows the tag captured when the dialog opened. It is not updated
            // while the dialog is showing.
            bindLanguageRow(activity, row, lang, selected = lang.tag == currentTag)
            row.setOnClickListener {
                // current() is read again at tap time, so tapping the active language only closes
                // the dialog and does not set the same locales again.
                if (lang.tag != current().tag) {
                    apply(lang.tag)
                }
                dialog.dismiss()
            }
            list.addView(row)
        }
        closeBtn.setOnClickListener { dialog.dismiss() }
        // The dialog is 92% of the screen width, truncated to whole pixels. For example, 1080 px
        // gives 993.6, which becomes 993.
        val width = (activity.resources.displayMetrics.widthPixels * 0.92f).toInt()
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    /**
     * In the selected row the checkmark is shown and the title uses the fuchsia colour. Other rows
     * hide the checkmark with GONE, so it takes no space, and use the primary text colour.
     */
    private fun bindLanguageRow(activity: AppCompatActivity, row: View, lang: AppLanguage, selected: Boolean) {
        val flag = row.findViewById<ImageView>(R.id.lang_flag)
        val title = row.findViewById<TextView>(R.id.lang_title)
        val checkmark = row.findViewById<ImageView>(R.id.lang_selected)
        flag.setImageResource(lang.flagRes)
        title.text = activity.getString(lang.titleRes)
        checkmark.visibility = if (selected) View.VISIBLE else View.GONE
        title.setTextColor(
            ContextCompat.getColor(
                activity,
                if (selected) R.color.fuchsia_300 else R.color.text_primary,
            ),
        )
    }
}
