/*
 * Runs account deletion through AccountManager and maps each DeleteResult onto the settings
 * dialog's state, clearing deletingAccount in every branch so the in-progress flag never stays
 * set.
 */
package com.app.yuwai

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun deleteAccountFromSettings(
    context: Context,
    onSignOut: () -> Unit,
    deletingAccount: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
    deleteError: MutableState<String?>
) {
    when (AccountManager.deleteAccount(context)) {
        // Only success closes the dialog and signs out; the two failure branches leave
        // showDeleteDialog unchanged and set deleteError with a message instead.
        DeleteResult.Success -> {
            deletingAccount.value = false
            showDeleteDialog.value = false
            onSignOut()
        }
        DeleteResult.NeedsReauth -> {
            deletingAccount.value = false
            deleteError.value = "For security, please sign out and sign in again, then retry deleting your account."
        }
        DeleteResult.Failed -> {
            deletingAccount.value = false
            deleteError.value = "Deletion failed. Check your connection and try again."
        }
    }
}
