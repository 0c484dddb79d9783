/*
 * Shows a start screen whose hint text and power button styling depend on whether Session reports
 * a logged-in user. The power button opens HomeActivity when logged in and AuthActivity otherwise.
 * Both the login-dependent UI and the language button are refreshed in onCreate and again in
 * onResume, so state that changed while another screen was in front appears on return.
 */
package pro.zenrobex.connectvpn.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import pro.zenrobex.connectvpn.R
import pro.zenrobex.connectvpn.data.Session
import pro.zenrobex.connectvpn.databinding.ActivityPlansBinding

/** Стартовый экран: подсказка, кнопка питания и выбор языка. */
class PlansActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or update runs; reading it earlier throws.
     */
    private lateinit var plansBinding: ActivityPlansBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        plansBinding = ActivityPlansBinding.inflate(layoutInflater)
        setContentView(plansBinding.root)
        plansBinding.powerBtn.setOnClickListener { onPowerClick() }
        plansBinding.languageBtn.setOnClickListener { LanguageManager.showPicker(this) }
        updateStartUi()
        updateLanguageButton()
    }

    override fun onResume() {
        super.onResume()
        // Login state is read again on every return to this screen, not only at creation.
        updateStartUi()
        updateLanguageButton()
    }

    private fun updateStartUi() {
        val logged = Session.isLoggedIn()
        // The logged-in look, with the "on" background and on_accent icon tint, matches the
        // HomeActivity destination chosen in onPowerClick; the "off" look with text_primary tint
        // matches AuthActivity.
        if (logged) {
            plansBinding.startHint.setText(R.string.start_screen_hint_logged_in)
            plansBinding.powerBtn.setBackgroundResource(R.drawable.bg_connect_toggle_on)
            plansBinding.powerBtn.iconTint = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.on_accent))
        } else {
            plansBinding.startHint.setText(R.string.start_screen_hint)
            plansBinding.powerBtn.setBackgroundResource(R.drawable.bg_connect_toggle_off)
            plansBinding.powerBtn.iconTint = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.text_primary))
        }
    }

    private fun onPowerClick() {
        // Session is checked at click time rather than taken from the last UI update, so the
        // target screen follows the current login state.
        if (Session.isLoggedIn()) {
            startActivity(Intent(this, HomeActivity::class.java))
        } else {
            startActivity(Intent(this, AuthActivity::class.java))
        }
    }

    private fun updateLanguageButton() {
        LanguageManager.applyToButton(plansBinding.languageBtn)
    }
}
