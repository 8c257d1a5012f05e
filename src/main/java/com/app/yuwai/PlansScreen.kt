package com.app.yuwai

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

private val plansNavy = Color(0xFF1E3A8A)

/**
 * Yuwai Plus plans: one entry per offer PurchaseManager loaded from Play (or a single Subscribe when
 * none are loaded yet), its loading and error states, restore, and Play's subscription page.
 */
@Composable
fun PlansScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var restoring by remember { mutableStateOf(false) }
    var restoreMessage by remember { mutableStateOf<String?>(null) }
    val busy = PurchaseManager.isLoading || restoring

    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF121318)).verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
    ) {
        SubScreenHeader("Yuwai Plus", onBack)
        Spacer(Modifier.height(8.dp))
        Text(
            if (PremiumManager.isPremium) "Yuwai Plus is active on this account."
            else "Unlock every premium feature of Yuwai.",
            color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp
        )
        Spacer(Modifier.height(16.dp))

        val plans = PurchaseManager.availablePlans
        if (plans.isEmpty()) {
            // purchase() fetches the products first, then buys the first plan.
            PlanEntry("Yuwai Plus", null, enabled = !busy) { PurchaseManager.purchase(context as Activity) }
        } else {
            plans.forEach { plan ->
                PlanEntry(if (plan.isYearly) "Yearly" else "Monthly", "${plan.price} / ${plan.period}", enabled = !busy) {
                    PurchaseManager.purchaseWithPlan(context as Activity, plan)
                }
            }
        }

        if (busy) {
            Spacer(Modifier.height(12.dp))
            CircularProgressIndicator(
                Modifier.size(24.dp).align(Alignment.CenterHorizontally), color = Color.White, strokeWidth = 2.dp
            )
        }
        PurchaseManager.errorMessage?.let { message ->
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(message, color = Color(0xFFF87171), fontSize = 13.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = { PurchaseManager.clearError() }) { Text("Dismiss", color = Color.White) }
            }
        }

        Spacer(Modifier.height(16.dp))
        TextButton(
            onClick = {
                restoring = true
                restoreMessage = null
                scope.launch {
                    restoreMessage = if (PurchaseManager.restoreSubscription()) "Your Yuwai Plus subscription is restored."
                    else "No active subscription found. Sign in with the account that bought Yuwai Plus and try again."
                    restoring = false
                }
            },
            enabled = !busy
        ) { Text("Restore purchase", color = Color.White) }
        restoreMessage?.let { Text(it, color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp) }
        TextButton(onClick = { PurchaseManager.openSubscriptionManagement(context) }) {
            Text("Manage Subscription", color = Color.White)
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** One plan: its name, its price when known, and a Subscribe button. */
@Composable
private fun PlanEntry(title: String, price: String?, enabled: Boolean, onSubscribe: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF1E2028)).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            price?.let { Text(it, color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp) }
        }
        Button(
            onClick = onSubscribe,
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(containerColor = plansNavy, contentColor = Color.White)
        ) { Text("Subscribe", fontWeight = FontWeight.SemiBold) }
    }
}
