/*
 * Bundles a Profile with a flag telling whether a trial was granted.
 */
package pro.zenrobex.connectvpn.data

data class EmailVerifyResult(val profile: Profile, val trialGranted: Boolean)
