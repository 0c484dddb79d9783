package pro.zenrobex.connectvpn.data

// Orders subscription endpoints by ascending order value
class ApiSubscriptionLinksComparator : Comparator<SubscriptionEndpoint> {
    /**
     * Equal order values return 0, so a stable sort keeps those endpoints in input order.
     */
    override fun compare(a: SubscriptionEndpoint, b: SubscriptionEndpoint): Int =
        compareValues(a.order, b.order)
}
