// A plain stand-in for the payment service (which can't be had here): it always answers unpaid.
package com.dorvomex.assets.ld.stubs

import android.util.Log

/**
 * 计费替身
 *
 * A plain stand-in for a payment provider. The project has no payment SDK, order endpoint or
 * billing code, so MembershipPaymentScreen's pay action ends here. It answers unpaid; only a
 * test's own call to setPaidForTest can make it answer paid. It never grants membership: that
 * stays what the backend's user record says, read again through AuthViewModel.refreshUserInfo().
 * Compiled with the main sources (stubs/billing is listed in the main sourceDirs).
 */
object BillingStandIn {

    @Volatile
    private var paid = false

    /**
     * 发起支付，返回是否已支付
     */
    suspend fun pay(): Boolean {
        Log.d("BillingStandIn", "pay -> ${if (paid) "paid" else "unpaid"}")
        return paid
    }

    /**
     * For tests only: sets what pay() answers.
     */
    fun setPaidForTest(paid: Boolean) {
        this.paid = paid
    }
}
