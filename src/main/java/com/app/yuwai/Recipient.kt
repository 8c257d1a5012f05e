package com.app.yuwai

/** A contact suggestion for the new-message recipient search. */
data class Recipient(val name: String, val phone: String)
