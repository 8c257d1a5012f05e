// Stand-in for Google Sign-In's GoogleSignIn and GoogleSignInClient (com.google.android.gms:
// play-services-auth), which is not served here. GoogleSignInOptions and GoogleSignInAccount are the
// real classes (play-services-base). With no Google account on this device and no network, the
// sign-in result is a failed Task with ApiException(NETWORK_ERROR) unless a test gave an account.
// Test hook (only tests call it): GoogleSignIn.provideAccountForTest(email, displayName) — the next
// sign-in result returns that account; FirebaseAuth.signInWithCredential accepts its id token.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    private var pickedAccount: GoogleSignInAccount? = null
    private val issued = mutableMapOf<String, GoogleSignInAccount>()

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient = GoogleSignInClient(context)

    /** Reads the account chosen in the sign-in screen that [GoogleSignInClient.signInIntent] opened. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        // Ignores data, unlike the real call, which reads the account from the result intent; here
        // a provided account is returned once.
        val account = pickedAccount
            ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.NETWORK_ERROR, "Network error")))
        pickedAccount = null
        return Tasks.forResult(account)
    }

    /** Test hook: the account the user picks in the next sign-in. */
    fun provideAccountForTest(email: String, displayName: String?): GoogleSignInAccount {
        val id = email.hashCode().toUInt().toString()
        val idToken = "test-id-token-$id"
        // zaa is play-services-base's factory (id, idToken, email, displayName, givenName,
        // familyName, photoUrl, expirationTimeSecs, obfuscatedIdentifier, grantedScopes).
        val account = GoogleSignInAccount.zaa(
            id, idToken, email, displayName, null, null, null, Long.MAX_VALUE / 1000, id, emptySet<Scope>()
        )
        pickedAccount = account
        issued[idToken] = account
        return account
    }

    internal fun accountForIdToken(idToken: String): GoogleSignInAccount? = issued[idToken]
}

class GoogleSignInClient internal constructor(private val context: Context) {
    /** Opens Google's account picker; its result goes to GoogleSignIn.getSignedInAccountFromIntent. */
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(context.packageName)

    fun signOut(): Task<Void> = Tasks.forResult<Void>(null)
}
