/*
 * Tests the withdrawal screen against the test server. open signs in, sets the account's balance
 * and waits for it to show. pick chooses a dropdown entry the way a tap would, and submit returns
 * the toast the screen answers with. The first test creates an SBP withdrawal and checks it on the
 * server. The second walks through each method's fields, fees and refusals, and ends with
 * withdrawals switched off on the server.
 */
package pro.zenrobex.connectvpn.money

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowListPopupWindow
import org.robolectric.shadows.ShadowToast
import pro.zenrobex.connectvpn.AppTestBase
import pro.zenrobex.connectvpn.R
import pro.zenrobex.connectvpn.ui.BalanceActivity
import stubs.server.ReferralCredit

class BalanceScreenTest : AppTestBase() {
    /**
     * Set by open and replaced when the last test relaunches the screen; every helper reads this
     * field.
     */
    private lateinit var screen: BalanceActivity

    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
    private fun type(id: Int, value: String) = screen.findViewById<EditText>(id).setText(value)
    private fun visible(id: Int) = screen.findViewById<View>(id).visibility == View.VISIBLE

    private fun open(balance: Double) {
        signedIn()
        server.accounts["user@example.com"]!!.balance = balance // test code: an earned balance
        screen = launch(BalanceActivity::class.java)
        waitUntil { text(R.id.balance_value).isNotEmpty() }
    }

    /** Picks entry [pos] of a dropdown field the way a tap on its list does. */
    private fun pick(id: Int, pos: Int) {
        screen.findViewById<AutoCompleteTextView>(id).showDropDown()
        // The popup's list exists only after showDropDown. Clicking the adapter's view at pos
        // fires the same item listener a real tap would.
        ShadowListPopupWindow.getLatestListPopupWindow().listView!!
            .let { it.performItemClick(it.adapter.getView(pos, null, it), pos, pos.toLong()) }
    }

    /** Submits [amount] and returns the toast the screen answers with. */
    private fun submit(amount: String): String {
        // Toasts are reset first, so the wait below sees only the answer to this submit.
        ShadowToast.reset()
        type(R.id.amount_input, amount)
        screen.findViewById<View>(R.id.submit_btn).performClick()
        waitUntil { ShadowToast.getLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun withdrawalBySbpIsCreatedFromTheBalance() {
        open(2000.0)
        assertEquals("Баланс: 2000 ₽ (доступно к выводу: 2000 ₽)", text(R.id.balance_value))
        assertEquals("Минимальная сумма: 1000 ₽\nСредства доступны к выводу через 24 ч. после начисления", text(R.id.min_amount))
        assertEquals("СБП (по номеру телефона)", text(R.id.method_input))
        assertEquals("+7", text(R.id.destination_input))
        assertEquals("Сбербанк", text(R.id.bank_input))
        // The destination is normalised as it is typed: a leading 8, spaces and dashes become +7
        // followed by the ten digits.
        type(R.id.destination_input, "8 912 345-67-89")
        assertEquals("+79123456789", text(R.id.destination_input))
        pick(R.id.bank_input, 2)
        type(R.id.amount_input, "1500")
        // Fee and amount received update as the amount is typed, before any submit: 1500 minus the
        // 30 fee leaves 1470.
        assertEquals("Комиссия: 30 ₽" to "К получению: 1470 ₽", text(R.id.fee_text) to text(R.id.receive_text))

        assertEquals("Заявка на вывод создана. К получению: 1470 ₽", submit("1500"))
        val w = server.withdrawals.values.single()
        // Entry 2 of the bank list is stored as its bank id, and the method as sbp.
        assertEquals(listOf("sbp", "+79123456789", "vtb", 1500.0), listOf(w.method, w.destination, w.bankId, w.amount))
        // The balance drops by the 1500 requested, from 2000 to 500, and the amount field is
        // cleared.
        waitUntil { text(R.id.balance_value) == "Баланс: 500 ₽ (доступно к выводу: 500 ₽)" }
        assertEquals("", text(R.id.amount_input))
    }

    @Test
    fun methodFieldsFeesAndEveryInputCheck() {
        open(5000.0)
        // A fresh referral credit is held for 24 h.
        server.referralCredits.add(ReferralCredit("user@example.com", "friend@example.com", 1, 2500.0, server.now()))
        // Empty and zero amounts, then one above the 100000 cap, are refused by the amount check
        // while the phone is still only +7.
        assertEquals("Неверная сумма", submit(""))
        assertEquals("Неверная сумма", submit("0"))
        assertEquals("Максимальная сумма: 100000 ₽", submit("100001"))
        type(R.id.destination_input, "+7912")
        // +7912 is too short for a phone number.
        assertEquals("Неверный номер телефона", submit("1000"))

        pick(R.id.method_input, 1) // card: the SBP number is cleared, a holder field appears
        assertEquals("" to true, text(R.id.destination_input) to visible(R.id.cardholder_input_layout))
        assertFalse(visible(R.id.bank_input_layout))
        // The card method has its own minimum of 1500, so 1400 is refused.
        assertEquals("Минимальная сумма: 1500 ₽", submit("1400"))
        type(R.id.amount_input, "2000")
        assertEquals("Комиссия: 50 ₽" to "К получению: 1950 ₽", text(R.id.fee_text) to text(R.id.receive_text))
        // Refused while the card number or the holder is empty. With a holder added, the 8-digit
        // number is refused as malformed.
        assertEquals("Заполните все поля", submit("2000"))
        type(R.id.destination_input, "4111 1111")
        assertEquals("Заполните все поля", submit("2000"))
        type(R.id.cardholder_input, "IVAN PETROV")
        assertEquals("Некорректный номер карты", submit("2000"))
        type(R.id.destination_input, "4111 1111 1111 1111")
        // The 2500 credit added moments ago is held back. Of the 5000 balance only 2500 can be
        // withdrawn, so 2600 is refused.
        assertEquals("Недостаточно средств, доступных для вывода", submit("2600"))

        pick(R.id.method_input, 2) // crypto: network preset, fixed fee
        assertEquals("TRC-20" to true, text(R.id.network_input) to visible(R.id.network_input_layout))
        type(R.id.amount_input, "3000")
        // Crypto takes a 130 fee on 3000, leaving 2870. None of the submits in this test reached
        // the server.
        assertEquals("Комиссия: 130 ₽" to "К получению: 2870 ₽", text(R.id.fee_text) to text(R.id.receive_text))
        assertEquals(0, server.withdrawals.size)

        server.withdrawalsEnabled = false
        ShadowToast.reset()
        // Reopening with withdrawals off on the server shows the unavailable toast and disables
        // the submit button.
        screen = launch(BalanceActivity::class.java)
        waitForToast("Вывод сейчас недоступен")
        assertFalse(screen.findViewById<View>(R.id.submit_btn).isEnabled)
    }
}
