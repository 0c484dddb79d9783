/*
 * Runs the account settings screen: it shows whether the email is verified, edits the phone number
 * with a country dial code, and turns two-factor authentication on and off. onCreate wires the
 * buttons, then loadProfile fetches the profile from Api.me() and renderProfile draws it.
 * render2faSection picks the visible 2FA controls from the server's twoFactorEnabled flag together
 * with the local setupPending and disablePending flags. Each network action runs in lifecycleScope
 * between setLoading(true) and setLoading(false). Local-only toggles redraw from the cached
 * profile, so before the first successful load they change the flags but not the view.
 */
package pro.zenrobex.connectvpn.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import pro.zenrobex.connectvpn.R
import pro.zenrobex.connectvpn.data.Api
import pro.zenrobex.connectvpn.data.Profile
import pro.zenrobex.connectvpn.data.emailResendCode
import pro.zenrobex.connectvpn.data.me
import pro.zenrobex.connectvpn.data.savePhone
import pro.zenrobex.connectvpn.data.twoFactorConfirm
import pro.zenrobex.connectvpn.data.twoFactorDisable
import pro.zenrobex.connectvpn.data.twoFactorSetup
import pro.zenrobex.connectvpn.databinding.ActivitySettingsBinding

class SettingsActivity : AppCompatActivity() {
    private lateinit var b: ActivitySettingsBinding
    /**
     * Mirrors the progress indicator; update2faButtonStates reads it so the confirm buttons stay
     * disabled while a request is running.
     */
    private var loading = false
    /**
     * Last profile received from the server; it stays null until a load succeeds and is kept
     * unchanged when a later request fails.
     */
    private var profile: Profile? = null
    /**
     * True while the setup form (secret, otpauth and code input) should show; render2faSection
     * resets it whenever the server reports 2FA as enabled.
     */
    private var setupPending = false
    /**
     * True while the disable form should show; render2faSection resets it whenever the server
     * reports 2FA as disabled.
     */
    private var disablePending = false

    /**
     * Pairs of dial prefix and dropdown label. savePhone maps the chosen label back to its prefix,
     * so labels must stay unique. Index 0 is the fallback for any unmatched country.
     */
    private val countryCodes = listOf(
        "+7" to "Россия / Казахстан (+7)",
        "+375" to "Беларусь (+375)",
        "+380" to "Украина (+380)",
        "+998" to "Узбекистан (+998)",
        "+996" to "Кыргызстан (+996)",
        "+992" to "Таджикистан (+992)",
        "+993" to "Туркменистан (+993)",
        "+994" to "Азербайджан (+994)",
        "+374" to "Армения (+374)",
        "+995" to "Грузия (+995)",
        "+90" to "Турция (+90)",
        "+1" to "США / Канада (+1)",
        "+44" to "Великобритания (+44)",
        "+49" to "Германия (+49)",
        "+33" to "Франция (+33)",
        "+971" to "ОАЭ (+971)",
    )

    /**
     * Registered as a field because result launchers must be registered before the activity
     * starts. The profile is reloaded only on RESULT_OK, so the email status refreshes only after
     * a successful verification.
     */
    private val verifyLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) loadProfile()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.backBtn.setOnClickListener { finish() }
        b.verifyEmailBtn.setOnClickListener { openEmailVerify() }
        b.savePhoneBtn.setOnClickListener { savePhone() }
        b.enable2faBtn.setOnClickListener { start2faSetup() }
        b.cancelSetupBtn.setOnClickListener { cancel2faSetup() }
        b.confirmSetupBtn.setOnClickListener { confirm2faSetup() }
        b.copySecretBtn.setOnClickListener { copyToClipboard(b.secretValue.text?.toString(), R.string.two_factor_secret_copied) }
        b.copyOtpauthBtn.setOnClickListener { copyToClipboard(b.otpauthValue.text?.toString(), R.string.two_factor_otpauth_copied) }
        b.disable2faBtn.setOnClickListener { showDisableForm() }
        b.confirmDisableBtn.setOnClickListener { confirm2faDisable() }
        b.cancelDisableBtn.setOnClickListener { cancelDisableForm() }
        b.twoFactorCode.doAfterTextChanged { update2faButtonStates() }
        b.disableCode.doAfterTextChanged { update2faButtonStates() }
        // The adapter is set before loadProfile so that renderProfile writes its label into a
        // configured dropdown.
        setupCountrySpinner()
        loadProfile()
    }

    private fun setupCountrySpinner() {
        val labels = countryCodes.map { it.second }
        b.countryInput.setAdapter(ArrayAdapter(this, R.layout.item_dropdown_menu, labels))
        // Passing false writes the chosen label without filtering the dropdown list by the new
        // text.
        b.countryInput.setOnItemClickListener { _, _, i, _ ->
            b.countryInput.setText(labels[i], false)
        }
    }

    /**
     * On success both pending flags are cleared, so every reload shows the collapsed 2FA state. On
     * failure the cached profile and the view stay as they were.
     */
    private fun loadProfile() {
        setLoading(true)
        lifecycleScope.launch {
            try {
                val p = Api.me()
                profile = p
                setupPending = false
                disablePending = false
                setLoading(false)
                renderProfile(p)
            } catch (e: Exception) {
                setLoading(false)
                Toast.makeText(this@SettingsActivity, e.message ?: getString(R.string.error_generic), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The country lookup falls back to row 0 when phoneCountry is null or not listed. For example,
     * "+49" matches index 13 and shows "Германия (+49)", while "+81" gives -1, which is raised to
     * 0 and shows the +7 label.
     */
    private fun renderProfile(p: Profile) {
        b.emailValue.setText(p.email)
        if (p.emailVerified) {
            b.emailStatus.setText(getString(R.string.settings_email_verified))
            b.emailStatus.setTextColor(getColor(R.color.fuchsia_300))
            b.verifyEmailBtn.visibility = View.GONE
        } else {
            b.emailStatus.setText(getString(R.string.settings_email_unverified))
            b.emailStatus.setTextColor(getColor(R.color.text_muted))
            b.verifyEmailBtn.visibility = View.VISIBLE
        }
        val idx = countryCodes.indexOfFirst { it.first == p.phoneCountry }.coerceAtLeast(0)
        b.countryInput.setText(countryCodes[idx].second, false)
        b.phoneInput.setText(p.phoneNumber ?: "")
        render2faSection(p)
    }

    /**
     * Clears both code inputs on every redraw. Because each branch resets the opposite flag, the
     * setup and disable forms are never visible together.
     */
    private fun render2faSection(p: Profile) {
        b.twoFactorCode.text?.clear()
        b.disableCode.text?.clear()
        if (p.twoFactorEnabled) {
            b.twoFactorStatus.setText(getString(R.string.settings_2fa_enabled))
            b.twoFactorStatus.setTextColor(getColor(R.color.fuchsia_300))
            b.enable2faBtn.visibility = View.GONE
            b.setupGroup.visibility = View.GONE
            setupPending = false
            if (disablePending) {
                b.disable2faBtn.visibility = View.GONE
                b.disableGroup.visibility = View.VISIBLE
            } else {
                b.disable2faBtn.visibility = View.VISIBLE
                b.disableGroup.visibility = View.GONE
            }
        } else {
            b.twoFactorStatus.setText(getString(R.string.settings_2fa_disabled))
            b.twoFactorStatus.setTextColor(getColor(R.color.text_muted))
            b.disable2faBtn.visibility = View.GONE
            b.disableGroup.visibility = View.GONE
            disablePending = false
            if (setupPending) {
                b.enable2faBtn.visibility = View.GONE
                b.setupGroup.visibility = View.VISIBLE
            } else {
                b.enable2faBtn.visibility = View.VISIBLE
                b.setupGroup.visibility = View.GONE
            }
        }
        // Runs last so the confirm buttons reflect the inputs just cleared and the current loading
        // state.
        update2faButtonStates()
    }

    /**
     * The flag is set before redrawing so render2faSection shows the setup group with the new
     * secret and otpauth values. If profile is still null, the fields are filled but the group is
     * not shown.
     */
    private fun start2faSetup() {
        setLoading(true)
        lifecycleScope.launch {
            try {
                val result = Api.twoFactorSetup()
                setupPending = true
                setLoading(false)
                b.secretValue.setText(result.secret)
                b.otpauthValue.setText(result.otpauth)
                b.twoFactorCode.text?.clear()
                profile?.let { render2faSection(it) }
                Toast.makeText(this@SettingsActivity, result.message, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                setLoading(false)
                Toast.makeText(this@SettingsActivity, e.message ?: getString(R.string.error_generic), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Only local state changes; no request is sent, and the server-side setup is left as it is.
     */
    private fun cancel2faSetup() {
        setupPending = false
        b.twoFactorCode.text?.clear()
        profile?.let { render2faSection(it) }
    }

    /**
     * The code is checked locally for exactly six characters after trimming. On success, the
     * profile is fetched again with Api.me() so the displayed status comes from the server. If
     * that second call fails, only an error toast appears and setupPending keeps its value.
     */
    private fun confirm2faSetup() {
        val code = b.twoFactorCode.text?.toString()?.trim().orEmpty()
        if (code.length != CODE_LENGTH) {
            Toast.makeText(this, getString(R.string.two_factor_code_invalid), Toast.LENGTH_SHORT).show()
            return
        }
        setLoading(true)
        lifecycleScope.launch {
            runCatching { Api.twoFactorConfirm(code) }
                .onSuccess { _ ->
                    runCatching { Api.me() }
                        .onSuccess {
                            profile = it
                            setupPending = false
                            setLoading(false)
                            renderProfile(it)
                            Toast.makeText(this@SettingsActivity, getString(R.string.settings_2fa_enabled_toast), Toast.LENGTH_LONG).show()
                        }
                        .onFailure {
                            setLoading(false)
                            Toast.makeText(this@SettingsActivity, it.message ?: getString(R.string.error_generic), Toast.LENGTH_LONG).show()
                        }
                }
                .onFailure {
                    setLoading(false)
                    Toast.makeText(this@SettingsActivity, it.message ?: getString(R.string.error_generic), Toast.LENGTH_LONG).show()
                }
        }
    }

    /**
     * Only opens the form; the request is sent by confirm2faDisable.
     */
    private fun showDisableForm() {
        disablePending = true
        b.disableCode.text?.clear()
        profile?.let { render2faSection(it) }
    }

    private fun cancelDisableForm() {
        disablePending = false
        b.disableCode.text?.clear()
        profile?.let { render2faSection(it) }
    }

    /**
     * Mirrors confirm2faSetup: local length check, then Api.twoFactorDisable, then a fresh
     * Api.me() to redraw. Each failure path clears loading and shows the error message or a
     * generic one.
     */
    private fun confirm2faDisable() {
        val code = b.disableCode.text?.toString()?.trim().orEmpty()
        if (code.length != CODE_LENGTH) {
            Toast.makeText(this, getString(R.string.two_factor_code_invalid), Toast.LENGTH_SHORT).show()
            return
        }
        setLoading(true)
        lifecycleScope.launch {
            runCatching { Api.twoFactorDisable(code) }
                .onSuccess { _ ->
                    runCatching { Api.me() }
                        .onSuccess {
                            profile = it
                            disablePending = false
                            setLoading(false)
                            renderProfile(it)
                            Toast.makeText(this@SettingsActivity, getString(R.string.settings_2fa_disabled_toast), Toast.LENGTH_LONG).show()
                        }
                        .onFailure {
                            setLoading(false)
                            Toast.makeText(this@SettingsActivity, it.message ?: getString(R.string.error_generic), Toast.LENGTH_LONG).show()
                        }
                }
                .onFailure {
                    setLoading(false)
                    Toast.makeText(this@SettingsActivity, it.message ?: getString(R.string.error_generic), Toast.LENGTH_LONG).show()
                }
        }
    }

    /**
     * Trims the text first, so blank or null text copies nothing and shows no toast. The clip
     * label is "2fa" for both the secret and the otpauth value.
     */
    private fun copyToClipboard(text: String?, toastRes: Int) {
        val value = text?.trim().orEmpty()
        if (value.isEmpty()) return
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("2fa", value))
        Toast.makeText(this, getString(toastRes), Toast.LENGTH_SHORT).show()
    }

    private fun openEmailVerify() {
        setLoading(true)
        lifecycleScope.launch {
            try {
                // A failed resend still opens the verification screen
                runCatching { Api.emailResendCode() }
                setLoading(false)
                // isSettings = true opens the verification screen in its settings mode, and the
                // result comes back through verifyLauncher.
                verifyLauncher.launch(EmailVerifyActivity.intent(this@SettingsActivity, isSettings = true))
            } catch (e: Exception) {
                setLoading(false)
                Toast.makeText(this@SettingsActivity, e.message ?: getString(R.string.error_generic), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The country is read back by label. Free text that matches no label silently uses the +7
     * prefix.
     */
    private fun savePhone() {
        val countryText = b.countryInput.text?.toString()?.trim()
        val idx = countryCodes.indexOfFirst { it.second == countryText }.coerceAtLeast(0)
        val code = countryCodes[idx].first
        val number = b.phoneInput.text?.toString()?.trim().orEmpty()
        // Only a minimum length is checked. For example, "123" is rejected and "1234" is sent,
        // with any other checks left to the server.
        if (number.length < 4) {
            Toast.makeText(this, getString(R.string.settings_phone_invalid), Toast.LENGTH_SHORT).show()
            return
        }
        setLoading(true)
        lifecycleScope.launch {
            // Api.savePhone returns the updated profile, which is rendered directly without a
            // separate Api.me() call. Rendering also clears the 2FA code inputs.
            runCatching { Api.savePhone(code, number) }
                .onSuccess {
                    setLoading(false)
                    profile = it
                    renderProfile(it)
                    Toast.makeText(this@SettingsActivity, getString(R.string.settings_phone_saved), Toast.LENGTH_LONG).show()
                }
                .onFailure {
                    setLoading(false)
                    Toast.makeText(this@SettingsActivity, it.message ?: getString(R.string.error_generic), Toast.LENGTH_LONG).show()
                }
        }
    }

    /**
     * Input is trimmed before counting. For example, " 123456 " counts as six characters and
     * enables its button, while "12345" leaves it disabled. Both buttons are also disabled
     * whenever loading is true.
     */
    private fun update2faButtonStates() {
        val setupCode = b.twoFactorCode.text?.toString()?.trim().orEmpty()
        val disableCode = b.disableCode.text?.toString()?.trim().orEmpty()
        b.confirmSetupBtn.isEnabled = !loading && setupCode.length == CODE_LENGTH
        b.confirmDisableBtn.isEnabled = !loading && disableCode.length == CODE_LENGTH
    }

    /**
     * The loading field is assigned first because update2faButtonStates reads it. That last call
     * overrides the plain !v for the two confirm buttons, so after loading ends they stay disabled
     * until their input has six characters.
     */
    private fun setLoading(v: Boolean) {
        loading = v
        b.loading.visibility = if (v) View.VISIBLE else View.GONE
        b.savePhoneBtn.isEnabled = !v
        b.verifyEmailBtn.isEnabled = !v
        b.enable2faBtn.isEnabled = !v
        b.confirmSetupBtn.isEnabled = !v
        b.cancelSetupBtn.isEnabled = !v
        b.disable2faBtn.isEnabled = !v
        b.confirmDisableBtn.isEnabled = !v
        b.cancelDisableBtn.isEnabled = !v
        update2faButtonStates()
    }

    /**
     * Forwards only afterTextChanged; the other two TextWatcher callbacks are deliberately empty.
     */
    private fun EditText.doAfterTextChanged(action: (Editable?) -> Unit) {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                action(s)
            }
        })
    }

    companion object {
        /**
         * Shared by the local validation in both confirm methods and by the button enabling in
         * update2faButtonStates.
         */
        private const val CODE_LENGTH = 6
    }
}
