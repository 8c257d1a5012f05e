// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), which is not served here. Only the
// members the app calls. It answers as Firebase Auth would on this device with nobody signed in and
// no network: currentUser is null, and signInWithCredential fails with FirebaseNetworkException
// unless the credential carries the id token of an account a test gave to the GoogleSignIn
// stand-in (GoogleSignIn.provideAccountForTest).
// Test hooks (only tests call them): FirebaseAuth.getInstance().signInForTest(uid, email,
// displayName, recentLogin); with recentLogin = false, FirebaseUser.delete() fails with
// FirebaseAuthRecentLoginRequiredException.
package com.google.firebase.auth

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseNetworkException

class FirebaseAuth private constructor() {
    /** The signed-in user, or null. */
    var currentUser: FirebaseUser? = null
        private set

    /** Signs in with a provider credential (Google: GoogleAuthProvider.getCredential(idToken, null)). */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val account = credential.idToken?.let { GoogleSignIn.accountForIdToken(it) }
            ?: return Tasks.forException(
                FirebaseNetworkException("A network error (such as timeout, interrupted connection or unreachable host) has occurred.")
            )
        val user = FirebaseUser(this, "google:${account.id}", account.email, account.displayName, recentLogin = true)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    /** Test hook: signs a user in directly, as if a sign-in had just succeeded. */
    fun signInForTest(uid: String, email: String?, displayName: String? = null, recentLogin: Boolean = true) {
        currentUser = FirebaseUser(this, uid, email, displayName, recentLogin)
    }

    internal fun removeUser(user: FirebaseUser) {
        if (currentUser === user) currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    val uid: String,
    val email: String?,
    val displayName: String?,
    private val recentLogin: Boolean
) {
    /** Deletes the account and signs it out; an old login must re-authenticate first. */
    fun delete(): Task<Void> {
        // recentLogin is fixed at sign-in and never goes stale; the real service requires
        // re-authentication once the last sign-in is old.
        if (!recentLogin) {
            return Tasks.forException(
                FirebaseAuthRecentLoginRequiredException(
                    "ERROR_REQUIRES_RECENT_LOGIN",
                    "This operation is sensitive and requires recent authentication. Log in again before retrying this request."
                )
            )
        }
        auth.removeUser(this)
        return Tasks.forResult<Void>(null)
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

open class AuthCredential internal constructor(val provider: String, internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential("google.com", idToken)
}

class FirebaseAuthRecentLoginRequiredException(val errorCode: String, message: String) : FirebaseException(message)
