/*
 * Represents a payment outcome as either Success or Cancelled, each a singleton object.
 */
package com.app.yuwai

sealed class PaymentResult {
    data object Success : PaymentResult()
    data object Cancelled : PaymentResult()
}
