/*
 * Result callback that hands back the same Int it receives.
 */
package com.app.yuwai

import unnamed.ResultCallback

object IdentityIntCallback : ResultCallback<Int, Int> {
    override fun invoke(input: Int): Int {
        return input
    }
}
