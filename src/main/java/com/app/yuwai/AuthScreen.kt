package com.app.yuwai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Receiver is RowScope, so this text can only be placed inside a Row, such as a button's content
 * slot.
 */
@Composable
private fun RowScope.laterTextContent() {
    Text(
        text = "I'll do this later",
        color = Color.White.copy(alpha = 0.5f),
        fontSize = 14.sp
    )
}

/**
 * The sign-in screen of the first run. "Sign in with Google" signs in and goes on; "I'll do this
 * later" goes on signed out (Settings offers the sign-in again). A failed sign-in shows its message
 * and stays here.
 */
@Composable
fun AuthScreen(onDone: () -> Unit) {
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val signIn = rememberGoogleSignIn { message ->
        busy = false
        error = message
        if (message == null) onDone()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF121318))
            .navigationBarsPadding()
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Image(
            painter = painterResource(R.drawable.yuwai_title),
            contentDescription = "Yuwai",
            modifier = Modifier.height(48.dp)
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = "Sign in to keep your subscription and account with you.",
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(32.dp))
        Button(
            onClick = {
                busy = true
                error = null
                signIn()
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color(0xFF121318))
        ) {
            if (busy) {
                CircularProgressIndicator(Modifier.size(20.dp), color = Color(0xFF121318), strokeWidth = 2.dp)
            } else {
                ComposableSingletonsMainActivityKt.`lambda$-1977347262`.unwrapped(this, currentComposer, 0)
            }
        }
        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = Color(0xFFF87171), fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onDone, enabled = !busy) { laterTextContent() }
    }
}

/**
 * Returns the action that starts Google sign-in. When it ends, [onResult] gets null if the user is
 * now signed in (and stored by [finishGoogleSignIn]), or the message to show.
 */
@Composable
internal fun rememberGoogleSignIn(onResult: (String?) -> Unit): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        scope.launch { onResult(finishGoogleSignIn(context, result.data)) }
    }
    return {
        try {
            launcher.launch(googleSignInClient(context).signInIntent)
        } catch (e: Exception) {
            onResult(e.message ?: "Sign-in is not available on this device.")
        }
    }
}

/** The Google account client; the ID token it asks for is what Firebase Auth signs in with. */
internal fun googleSignInClient(context: Context): GoogleSignInClient {
    // default_web_client_id comes from the Firebase project's google-services values.
    val id = context.resources.getIdentifier("default_web_client_id", "string", context.packageName)
    val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
    if (id != 0) options.requestIdToken(context.getString(id))
    return GoogleSignIn.getClient(context, options.build())
}

/**
 * Turns the sign-in page's result into a Firebase user and stores it locally. Returns null on
 * success, else the failure's message.
 */
internal suspend fun finishGoogleSignIn(context: Context, data: Intent?): String? = try {
    val account = GoogleSignIn.getSignedInAccountFromIntent(data).await()
    val credential = GoogleAuthProvider.getCredential(account.idToken, null)
    val user = FirebaseAuth.getInstance().signInWithCredential(credential).await().user
        ?: throw IllegalStateException("Sign-in failed. Please try again.")
    HomeScreenConfig.setLoggedIn(context, true)
    HomeScreenConfig.setUserInfo(
        context,
        user.displayName.orEmpty(),
        user.email.orEmpty(),
        account.photoUrl?.toString().orEmpty(),
        user.uid
    )
    null
} catch (e: Exception) {
    e.message?.takeIf { it.isNotBlank() } ?: "Sign-in failed. Please try again."
}

/**
 * Signs out of Firebase and Google and clears the local login, and with it the Plus entitlement,
 * which is the signed-in user's.
 */
internal fun signOutEverywhere(context: Context) {
    FirebaseAuth.getInstance().signOut()
    googleSignInClient(context).signOut()
    HomeScreenConfig.logout(context)
    PurchaseManager.isSubscribed = false
    PremiumManager.updatePremium(false)
    PremiumManager.markEntitlementSynced(false)
}
