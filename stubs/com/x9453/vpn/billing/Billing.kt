/*
 * Stand-in for the app store's billing service, which is not rebuilt: it answers unpaid. Only a
 * test's own call may set paid.
 */
package com.x9453.vpn.billing

object Billing {
    var paid = false

    fun buyPlan() = paid

    fun hasPurchase() = paid
}
