/*
 * Tunnel lifecycle states published through VpnController's state flow.
 */
package pro.zenrobex.connectvpn.vpn

enum class VpnState { DISCONNECTED, CONNECTING, CONNECTED }
