/*
 * Gives the contact name for an address, or the address itself.
 */
package com.app.yuwai

import android.content.Context

suspend fun resolveContactName(
    context: Context,
    address: String
): String {
    val resolved = SmsLocalStore.resolveNamePublic(context, address)

    // A null, blank or unchanged lookup result falls back to the raw address.
    return if (!resolved.isNullOrBlank() && resolved != address) {
        resolved
    } else {
        address
    }
}
