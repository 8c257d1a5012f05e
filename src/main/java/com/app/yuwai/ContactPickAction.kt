package com.app.yuwai

/**
 * Binds one contact to the callback so it can be passed as a no-argument action.
 */
internal class ContactPickAction(
    private val onPickContact: (Recipient) -> Unit,
    private val contact: Recipient
) : () -> Unit {
    fun pickContact() {
        onPickContact(contact)
    }

    override operator fun invoke() {
        pickContact()
    }
}
