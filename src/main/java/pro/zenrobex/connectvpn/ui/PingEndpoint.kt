/*
 * Pairs an endpoint's link with the nullable ping that measureEndpointPing returns for it.
 */
package pro.zenrobex.connectvpn.ui

import pro.zenrobex.connectvpn.data.SubscriptionEndpoint

internal suspend fun pingEndpoint(endpoint: SubscriptionEndpoint, activity: HomeActivity): Pair<String, Int?> =
    endpoint.link to activity.measureEndpointPing(endpoint.link)
