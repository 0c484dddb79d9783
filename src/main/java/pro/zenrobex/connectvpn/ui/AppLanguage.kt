/*
 * Pairs a language tag with flag and title resource IDs.
 */
package pro.zenrobex.connectvpn.ui

data class AppLanguage(val tag: String, val flagRes: Int, val titleRes: Int)
