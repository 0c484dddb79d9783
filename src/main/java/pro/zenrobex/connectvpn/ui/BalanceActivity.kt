/*
 * Runs a withdrawal screen. On start it loads withdrawal metadata from Api: balance, minimum
 * amount, methods and banks. It fills the method and bank dropdowns and shows a live fee and
 * net-amount preview as the amount changes. Choosing a method swaps the destination hint, input
 * type and visible extra fields; for "sbp" a text watcher keeps the destination as "+7" plus up to
 * ten digits. Submitting checks the fields against the screen-wide and per-method limits, sends
 * the request, and reloads the metadata only on success, with setLoading gating the submit button
 * throughout.
 */
package pro.zenrobex.connectvpn.ui

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlin.math.round
import kotlinx.coroutines.launch
import pro.zenrobex.connectvpn.R
import pro.zenrobex.connectvpn.data.Api
import pro.zenrobex.connectvpn.data.WithdrawBank
import pro.zenrobex.connectvpn.data.WithdrawMethod
import pro.zenrobex.connectvpn.data.createWithdrawal
import pro.zenrobex.connectvpn.data.withdrawMeta
import pro.zenrobex.connectvpn.databinding.ActivityBalanceBinding

class BalanceActivity : AppCompatActivity() {

    companion object {
        /**
         * Every SBP destination starts with this prefix; the length check of 12 in
         * submitWithdrawal counts these two characters plus ten digits.
         */
        private const val SBP_PHONE_PREFIX = "+7"
    }

    private lateinit var binding: ActivityBalanceBinding
    /**
     * Read only by loadMeta to skip overlapping loads, and written only through setLoading.
     */
    private var isLoading = false
    private var methods: List<WithdrawMethod> = emptyList()
    private var banks: List<WithdrawBank> = emptyList()
    private var selectedMethod: WithdrawMethod? = null
    private var selectedBank: WithdrawBank? = null
    /**
     * Used until loadMeta replaces it with the server value; submit enforces the larger of this
     * and the chosen method's own minimum.
     */
    private var minAmount = 1000.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBalanceBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.backBtn.setOnClickListener { finish() }
        binding.submitBtn.setOnClickListener { submitWithdrawal() }
        binding.amountInput.addTextChangedListener(simpleWatcher { updateAmountPreview() })
        // Leaving "sbp" clears the destination so the "+7" phone text does not carry into a card
        // or crypto field. Entering "sbp" is handled by applyMethodUi, which adds the prefix only
        // to an empty field.
        binding.methodInput.setOnItemClickListener { _, _, position, _ ->
            val previousId = selectedMethod?.id
            selectedMethod = methods.getOrNull(position)
            if (previousId == "sbp" && selectedMethod?.id != "sbp") {
                binding.destinationInput.setText("")
            }
            applyMethodUi()
            updateAmountPreview()
        }
        binding.bankInput.setOnItemClickListener { _, _, position, _ ->
            val title = binding.bankInput.adapter?.getItem(position) as? String
            selectedBank = banks.firstOrNull { it.name == title } ?: selectedBank
        }
        // Suggestions start after a single typed character.
        binding.bankInput.threshold = 1
        setupSbpPhoneMask()

        loadMeta()
    }

    private fun loadMeta() {
        if (isLoading) return
        setLoading(true)
        lifecycleScope.launch {
            try {
                val meta = Api.withdrawMeta()
                minAmount = meta.minAmount
                // A disabled flag from the server empties methods, so the finally block below
                // turns submit off.
                methods = if (meta.enabled) meta.methods else emptyList()
                banks = meta.banks
                binding.balanceValue.text = getString(
                    R.string.withdraw_balance_label,
                    fmtMoney(meta.balance),
                    fmtMoney(meta.availableBalance),
                )
                binding.minAmount.text = getString(R.string.withdraw_min_amount, fmtMoney(minAmount)) +
                    "\n" + getString(R.string.withdraw_hold_hint, meta.holdHours)

                // The dropdowns are only bound when at least one method is usable, so the
                // selections stay null otherwise.
                if (!meta.enabled || methods.isEmpty()) {
                    Toast.makeText(this@BalanceActivity, getString(R.string.withdraw_unavailable), Toast.LENGTH_LONG).show()
                    binding.submitBtn.isEnabled = false
                } else {
                    bindMethods()
                    bindBanks()
                    updateAmountPreview()
                }
            } catch (e: Exception) {
                Toast.makeText(
                    this@BalanceActivity,
                    e.message ?: getString(R.string.server_connection_error),
                    Toast.LENGTH_LONG,
                ).show()
            } finally {
                // setLoading(false) re-enables submit, so the empty-methods check must come after
                // it. After a failed first load methods is still empty and submit stays off; after
                // a failed reload the earlier methods remain.
                setLoading(false)
                if (methods.isEmpty()) binding.submitBtn.isEnabled = false
            }
        }
    }

    private fun bindMethods() {
        val titles = methods.map { it.title }
        binding.methodInput.setAdapter(
            ArrayAdapter(this, R.layout.item_dropdown_menu, titles),
        )
        // The first method is preselected so the preview and submit work without a user choice;
        // passing false to setText keeps the dropdown from filtering and opening.
        selectedMethod = methods.firstOrNull()
        binding.methodInput.setText(selectedMethod?.title.orEmpty(), false)
        applyMethodUi()
    }

    private fun bindBanks() {
        val titles = banks.map { it.name }
        binding.bankInput.setAdapter(
            ArrayAdapter(this, R.layout.item_dropdown_menu, titles),
        )
        // The first bank is preselected in the same way; an empty bank list leaves selectedBank
        // null, which blocks an "sbp" submit.
        selectedBank = banks.firstOrNull()
        if (selectedBank != null) {
            binding.bankInput.setText(selectedBank?.name.orEmpty(), false)
        } else {
            binding.bankInput.setText("", false)
        }
    }

    private fun applyMethodUi() {
        // A missing method becomes "" and takes the else branch, hiding every extra field.
        when (selectedMethod?.id.orEmpty()) {
            "sbp" -> {
                binding.destinationInputLayout.hint = getString(R.string.withdraw_destination_sbp_hint)
                binding.bankInputLayout.visibility = View.VISIBLE
                binding.cardholderInputLayout.visibility = View.GONE
                binding.networkInputLayout.visibility = View.GONE
                binding.destinationInput.inputType = InputType.TYPE_CLASS_PHONE
                // The prefix goes in only when the field is blank, so returning to "sbp" keeps a
                // number already typed.
                if (binding.destinationInput.text.isNullOrBlank()) {
                    binding.destinationInput.setText(SBP_PHONE_PREFIX)
                    binding.destinationInput.setSelection(binding.destinationInput.text?.length ?: 0)
                }
            }
            "card" -> {
                binding.destinationInputLayout.hint = getString(R.string.withdraw_destination_card_hint)
                binding.bankInputLayout.visibility = View.GONE
                binding.cardholderInputLayout.visibility = View.VISIBLE
                binding.networkInputLayout.visibility = View.GONE
                binding.destinationInput.inputType = InputType.TYPE_CLASS_NUMBER
            }
            "crypto" -> {
                binding.destinationInputLayout.hint = getString(R.string.withdraw_destination_crypto_hint)
                binding.bankInputLayout.visibility = View.GONE
                binding.cardholderInputLayout.visibility = View.GONE
                binding.networkInputLayout.visibility = View.VISIBLE
                binding.destinationInput.inputType = InputType.TYPE_CLASS_TEXT
                // An empty network, or one reading "TRX", is set to "TRC-20"; any other value the
                // user entered is kept.
                if (binding.networkInput.text.isNullOrBlank() || binding.networkInput.text.toString() == "TRX") {
                    binding.networkInput.setText("TRC-20")
                }
            }
            else -> {
                binding.destinationInputLayout.hint = getString(R.string.withdraw_destination)
                binding.bankInputLayout.visibility = View.GONE
                binding.cardholderInputLayout.visibility = View.GONE
                binding.networkInputLayout.visibility = View.GONE
                binding.destinationInput.inputType = InputType.TYPE_CLASS_TEXT
            }
        }
    }

    private fun setupSbpPhoneMask() {
        // Shared with the watcher below: replacing the text fires afterTextChanged again
        // synchronously, and this flag stops that nested call from reformatting.
        var isFormatting = false
        binding.destinationInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Formatting runs only while "sbp" is selected, so other methods keep free text.
                if (isFormatting || selectedMethod?.id != "sbp" || s == null) return
                val masked = normalizeSbpPhoneMask(s.toString())
                if (masked == s.toString()) return
                isFormatting = true
                s.replace(0, s.length, masked)
                binding.destinationInput.setSelection(binding.destinationInput.length())
                isFormatting = false
            }

            private fun normalizeSbpPhoneMask(raw: String): String {
                // Example: "8 (912) 345-67-89" gives digits "89123456789"; the leading 8 becomes
                // 7, giving "79123456789"; take(11) keeps it all, and dropping the first digit
                // yields "+79123456789". Typing "912" gives "+7912". Deleting everything gives ""
                // and then "+7", so the prefix cannot be removed. A leading digit other than 8 or
                // 9 is kept, then dropped as the country digit.
                val digits = raw.filter { it.isDigit() }
                val source = when {
                    digits.isEmpty() -> ""
                    digits.startsWith("8") -> "7" + digits.drop(1)
                    digits.startsWith("9") -> "7$digits"
                    else -> digits
                }.take(11)
                val rest = source.drop(1)
                return SBP_PHONE_PREFIX + rest
            }
        })
    }

    /**
     * A missing method, an unparseable amount or a non-positive amount all show a zero fee and
     * zero payout.
     */
    private fun updateAmountPreview() {
        val method = selectedMethod ?: run {
            binding.feeText.text = getString(R.string.withdraw_fee_value, fmtMoney(0.0))
            binding.receiveText.text = getString(R.string.withdraw_receive_value, fmtMoney(0.0))
            return
        }
        val amount = parseAmount(binding.amountInput.text) ?: run {
            binding.feeText.text = getString(R.string.withdraw_fee_value, fmtMoney(0.0))
            binding.receiveText.text = getString(R.string.withdraw_receive_value, fmtMoney(0.0))
            return
        }
        if (amount <= 0.0) {
            binding.feeText.text = getString(R.string.withdraw_fee_value, fmtMoney(0.0))
            binding.receiveText.text = getString(R.string.withdraw_receive_value, fmtMoney(0.0))
            return
        }
        // Example: amount 1000 with feePercent 2, feeMin 50 and feeFixed 10 gives a percent fee of
        // 20, raised to 50, plus 10, so the fee is 60 and the payout 940. The payout never goes
        // below zero.
        val fee = calculateFee(amount, method)
        val receive = round2((amount - fee).coerceAtLeast(0.0))
        binding.feeText.text = getString(R.string.withdraw_fee_value, fmtMoney(fee))
        binding.receiveText.text = getString(R.string.withdraw_receive_value, fmtMoney(receive))
    }

    private fun submitWithdrawal() {
        // Checks run in a fixed order and stop at the first failure: method, amount, minimum,
        // maximum, destination, phone length, bank, then cardholder.
        val method = selectedMethod ?: run {
            Toast.makeText(this, getString(R.string.withdraw_fill_required), Toast.LENGTH_SHORT).show()
            return
        }
        val amount = parseAmount(binding.amountInput.text) ?: run {
            Toast.makeText(this, getString(R.string.withdraw_amount_invalid), Toast.LENGTH_SHORT).show()
            return
        }
        if (amount <= 0.0) {
            Toast.makeText(this, getString(R.string.withdraw_amount_invalid), Toast.LENGTH_SHORT).show()
            return
        }
        val minAllowed = maxOf(minAmount, method.minAmount)
        if (amount < minAllowed) {
            Toast.makeText(this, getString(R.string.withdraw_min_amount, fmtMoney(minAllowed)), Toast.LENGTH_SHORT).show()
            return
        }
        // A maxAmount of zero or less means the method has no upper limit.
        if (method.maxAmount > 0 && amount > method.maxAmount) {
            Toast.makeText(this, getString(R.string.withdraw_max_amount, fmtMoney(method.maxAmount)), Toast.LENGTH_SHORT).show()
            return
        }

        val destination = binding.destinationInput.text?.toString()?.trim().orEmpty()
        if (destination.isBlank()) {
            Toast.makeText(this, getString(R.string.withdraw_fill_required), Toast.LENGTH_SHORT).show()
            return
        }
        // Twelve characters is exactly what the mask produces for a full number: "+7" and ten
        // digits.
        if (method.id == "sbp" && destination.length != 12) {
            Toast.makeText(this, getString(R.string.withdraw_phone_invalid), Toast.LENGTH_SHORT).show()
            return
        }
        // A bank id is sent only for "sbp"; every other method sends null.
        val bankId = if (method.id == "sbp") {
            selectedBank?.id
        } else {
            null
        }
        if (method.id == "sbp" && bankId.isNullOrBlank()) {
            Toast.makeText(this, getString(R.string.withdraw_bank_required), Toast.LENGTH_SHORT).show()
            return
        }
        // The cardholder is required and sent only for "card".
        val cardholder = if (method.id == "card") {
            binding.cardholderInput.text?.toString()?.trim()
        } else {
            null
        }
        if (method.id == "card" && cardholder.isNullOrBlank()) {
            Toast.makeText(this, getString(R.string.withdraw_fill_required), Toast.LENGTH_SHORT).show()
            return
        }
        // The network is sent only for "crypto", as trimmed text that may be empty.
        val network = if (method.id == "crypto") {
            binding.networkInput.text?.toString()?.trim().orEmpty()
        } else {
            null
        }

        setLoading(true)
        lifecycleScope.launch {
            // Meta is reloaded only after a successful request, once loading is reset
            var success = false
            try {
                // The amount is rounded to cents before sending so it matches the value shown in
                // the preview.
                val result = Api.createWithdrawal(
                    round2(amount),
                    method.id,
                    destination,
                    bankId,
                    cardholder,
                    network,
                )
                Toast.makeText(
                    this@BalanceActivity,
                    result.message.ifBlank { getString(R.string.withdraw_created) },
                    Toast.LENGTH_LONG,
                ).show()
                // Clearing the amount fires the amount watcher, which resets the preview to zeros.
                binding.amountInput.text?.clear()
                success = true
            } catch (e: Exception) {
                Toast.makeText(
                    this@BalanceActivity,
                    e.message ?: getString(R.string.withdraw_fill_required),
                    Toast.LENGTH_LONG,
                ).show()
            } finally {
                // This must come before loadMeta, because loadMeta returns at once while isLoading
                // is still true.
                setLoading(false)
                if (success) loadMeta()
            }
        }
    }

    /**
     * The only place that changes isLoading, so the spinner and the submit button always follow
     * it.
     */
    private fun setLoading(value: Boolean) {
        isLoading = value
        binding.loading.visibility = if (value) View.VISIBLE else View.GONE
        binding.submitBtn.isEnabled = !value
    }

    private fun calculateFee(amount: Double, method: WithdrawMethod): Double {
        // The percentage fee is raised to at least feeMin, then feeFixed is added on top, and the
        // total is rounded to cents.
        val percentFee = amount * (method.feePercent / 100.0)
        val total = maxOf(percentFee, method.feeMin) + method.feeFixed
        return round2(total)
    }

    private fun parseAmount(text: CharSequence?): Double? {
        // A comma counts as the decimal point, so "1500,50" parses as 1500.5. Blank text or inner
        // spaces give null.
        return text?.toString()?.trim()?.replace(',', '.')?.toDoubleOrNull()
    }

    private fun fmtMoney(v: Double): String {
        val rounded = round2(v)
        // Whole amounts print without decimals, so 1500.0 shows "1500" and 1500.5 shows "1500.50".
        // The two-decimal form uses the device's default locale.
        return if (rounded % 1.0 == 0.0) rounded.toLong().toString() else "%.2f".format(rounded)
    }

    /**
     * kotlin.math.round sends ties to the even integer, so an exact half-cent goes to the even
     * cent.
     */
    private fun round2(v: Double): Double = round(v * 100.0) / 100.0

    /**
     * Runs the callback after each text change, ignoring the other two TextWatcher events.
     */
    private fun simpleWatcher(onChanged: () -> Unit): TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            onChanged()
        }
    }
}
