/*
 * Acts as a FlowCollector for VpnState and hands each emitted value straight to the activity's
 * renderConnectionState.
 */
package pro.zenrobex.connectvpn.ui

import kotlinx.coroutines.flow.FlowCollector
import pro.zenrobex.connectvpn.vpn.VpnState

internal class StateRenderer(
    private val activity: HomeActivity,
) : FlowCollector<VpnState> {
    override suspend fun emit(value: VpnState) {
        activity.renderConnectionState(value)
    }
}
