package com.app.yuwai

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

/**
 * Handles permanent account deletion.
 * Deletes the user's document from Firestore, then deletes the Firebase Auth account.
 */
object AccountManager {

    /**
     * Attempts to delete the current user's account
     *
     * Steps:
     * 1. Delete Firestore data (user doc)
     * 2. Delete Firebase Auth account
     *
     * Returns [DeleteResult.NeedsReauth] if Firebase requires a recent login.
     * Returns [DeleteResult.Success] on completion, or when no user is signed in.
     * Returns [DeleteResult.Failed] on any other error.
     */
    suspend fun deleteAccount(context: Context): DeleteResult = withContext(Dispatchers.IO) {
        // With no signed-in user there is nothing to delete remotely, but the local session is
        // still cleared so the caller always ends logged out.
        val user = FirebaseAuth.getInstance().currentUser
            ?: run {
                HomeScreenConfig.logout(context)
                return@withContext DeleteResult.Success
            }
        // Errors from user.delete() land in the outer catches. Google sign-out and local logout
        // sit after it, so on NeedsReauth the session stays usable for re-authenticating and
        // retrying.
        try {
            // Delete the user document first
            try {
                // Runs before the Auth deletion. Any failure here ends with Failed and keeps the
                // account, so the user document never outlives it.
                FirebaseFirestore.getInstance()
                    .collection("users")
                    .document(user.uid)
                    .delete()
                    .await()
            } catch (_: Exception) {
                // A Firestore failure stops here, before the Auth account deletion.
                return@withContext DeleteResult.Failed
            }

            // Delete Auth account last — after data is cleared
            user.delete().await()

            // Sign out of Google so next sign-in shows account picker
            GoogleSignIn.getClient(
                context,
                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()
            ).signOut()

            // Local session cleanup
            HomeScreenConfig.logout(context)

            DeleteResult.Success
        } catch (_: FirebaseAuthRecentLoginRequiredException) {
            // The caller should re-authenticate and call again. The user document may already be
            // gone by then, and deleting a missing Firestore document still succeeds.
            DeleteResult.NeedsReauth
        } catch (_: Exception) {
            DeleteResult.Failed
        }
    }
}
