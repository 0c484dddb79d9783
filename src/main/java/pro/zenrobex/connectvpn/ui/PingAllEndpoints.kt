/*
 * Pings every endpoint in availableLinks at the same time, one async child each, and returns
 * link-to-ping pairs in the list's original order.
 */
package pro.zenrobex.connectvpn.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.pingAllEndpoints(activity: HomeActivity): List<Pair<String, Int?>> {
    return activity.availableLinks.map { endpoint ->
        async { pingEndpoint(endpoint, activity) }
    }.awaitAll()
}
