/*
 * Starts two child coroutines in the caller's scope for the home screen. One passes every
 * VpnController.state emission to a StateRenderer. The other rewrites the subscription time text
 * every 30 seconds. Both run until that scope is cancelled.
 */
package pro.zenrobex.connectvpn.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.zenrobex.connectvpn.data.Session
import pro.zenrobex.connectvpn.vpn.VpnController

internal fun CoroutineScope.observeState(activity: HomeActivity) {
    launch { collectState(activity) }
    launch { updateTimeLeft(activity) }
}

private suspend fun collectState(activity: HomeActivity) {
    VpnController.state.collect(StateRenderer(activity))
}

// Refreshes the subscription info every 30 seconds.
private suspend fun updateTimeLeft(activity: HomeActivity) {
    while (true) {
        activity.binding.timeLeft.setText(
            activity.formatSubscriptionMeta(activity.lastSubActive, activity.hasLifetimeSub, Session.subExpiryMs)
        )
        // delay is the loop's only suspension point, so cancelling the scope ends the loop here.
        delay(30_000)
    }
}
