package com.app.yuwai

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

private val tutorialHighlight = Color(0xFF60A5FA)
private val tutorialRowBg = Color(0xFF2A2F3C)

/**
 * Shows, on a mock of the system settings page, where to tap before the user is sent there: the
 * "Yuwai" row of the app list, then the access switch. Both borders pulse together
 * (startBorderAnimations) and the row flashes as if tapped, every 2.4 s.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PermissionTutorialSheet(title: String, onDismiss: () -> Unit, onContinue: () -> Unit) {
    val overlayBorderAlpha = remember { Animatable(0f) }
    val accessBorderAlpha = remember { Animatable(0f) }
    val clickFlash = remember { mutableStateOf(false) }
    val clickAlpha = animateFloatAsState(if (clickFlash.value) 0.45f else 0f, tween(200), label = "tap")
    val blinkAlpha = rememberInfiniteTransition(label = "blink").animateFloat(
        initialValue = 0.35f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "blink"
    )
    LaunchedEffect(Unit) {
        while (true) {
            startBorderAnimations(this, overlayBorderAlpha, accessBorderAlpha)
            delay(1200)
            clickFlash.value = true
            delay(300)
            clickFlash.value = false
            delay(900)
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color(0xFF1A1B22)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 32.dp)) {
            Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                "On the next page, tap Yuwai in the list, then turn on its access.",
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
            Spacer(Modifier.height(16.dp))
            LazyColumn(
                Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .border(2.dp, tutorialHighlight.copy(alpha = overlayBorderAlpha.value), RoundedCornerShape(12.dp))
                    .background(Color(0xFF15171D))
                    .padding(8.dp),
                userScrollEnabled = false
            ) {
                overlayTutorialItems(
                    listOf("", "", "Yuwai", "", ""),
                    tutorialHighlight, tutorialRowBg, clickFlash, clickAlpha, blinkAlpha
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .border(2.dp, tutorialHighlight.copy(alpha = accessBorderAlpha.value), RoundedCornerShape(12.dp))
                    .background(Color(0xFF15171D))
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Allow access", color = Color.White, fontSize = 13.sp)
                // A mock switch, drawn on.
                Box(
                    Modifier.size(36.dp, 20.dp).clip(RoundedCornerShape(50)).background(tutorialHighlight)
                        .padding(2.dp),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    Box(Modifier.size(16.dp).clip(CircleShape).background(Color.White))
                }
            }
            Spacer(Modifier.height(20.dp))
            Button(
                onClick = onContinue,
                modifier = Modifier.fillMaxWidth().height(44.dp),
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color(0xFF121318))
            ) {
                Text("Open settings", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
