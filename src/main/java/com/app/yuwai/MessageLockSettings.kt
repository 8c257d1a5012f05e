package com.app.yuwai

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Settings section of the "Lock Message" PIN that hides the home feed: set the 4-digit PIN, or,
 * with the current PIN (checked with its lockout, as on the feed), change it or turn the lock off.
 */
@Composable
fun MessageLockSettings() {
    val context = LocalContext.current
    val navy = Color(0xFF1E3A8A)
    // Read once when the section enters the composition; after that, only this section's buttons
    // change it.
    var enabled by remember { mutableStateOf(HomeScreenConfig.isLockEnabled(context)) }
    var pin by remember { mutableStateOf("") }
    var currentPin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // True when the lock is off or the current PIN is right; a wrong one shows why.
    val currentPinOk = {
        (!enabled || HomeScreenConfig.verifyPin(context, currentPin)).also { ok ->
            error = if (ok) null else "Wrong PIN"
            // The field is cleared after every check, right or wrong, so the next attempt is typed
            // in full.
            currentPin = ""
        }
    }

    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
        Text("Lock Message", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(
            if (enabled) "Lock is on: notifications are hidden until the PIN is entered"
            else "Set a 4-digit PIN to hide notification content",
            color = Color(0xFF9CA3AF), fontSize = 12.sp
        )
        if (enabled) {
            Spacer(modifier = Modifier.height(8.dp))
            // Typing clears the last error, so it does not stay beside a new attempt.
            PinField(currentPin, "Current PIN", navy) { currentPin = it; error = null }
        }
        Spacer(modifier = Modifier.height(8.dp))
        PinField(pin, if (enabled) "New 4-digit PIN" else "4-digit PIN", navy) { pin = it }
        error?.let { Text(it, color = Color(0xFFEF4444), fontSize = 12.sp) }
        Spacer(modifier = Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    if (currentPinOk()) {
                        // Reached only after the current-PIN check passes, and no current PIN is
                        // asked while the lock is off. The button is enabled only at exactly 4
                        // digits, so a shorter PIN is never saved.
                        HomeScreenConfig.setLockPin(context, pin)
                        // The new PIN applies at once: the feed locks until it is entered.
                        SessionLock.lock()
                        pin = ""
                        // Set last, so the button label and the current-PIN field switch only
                        // after the PIN is stored.
                        enabled = true
                    }
                },
                enabled = pin.length == 4,
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(containerColor = navy, contentColor = Color.White)
            ) { Text(if (enabled) "Change PIN" else "Set PIN") }
            if (enabled) {
                OutlinedButton(
                    onClick = {
                        if (currentPinOk()) {
                            // Turning the lock off needs the current PIN as well. Once enabled is
                            // false, the current-PIN field is no longer shown.
                            HomeScreenConfig.disableLock(context)
                            enabled = false
                        }
                    },
                    shape = RoundedCornerShape(50),
                    border = BorderStroke(1.dp, Color(0xFFB0B0B0).copy(alpha = 0.5f)),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)
                ) { Text("Turn off lock") }
            }
        }
    }
}

/** A hidden 4-digit field that keeps only digits. */
@Composable
private fun PinField(value: String, label: String, navy: Color, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { v -> onChange(v.filter { it.isDigit() }.take(4)) },
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedBorderColor = navy,
            unfocusedBorderColor = Color(0xFF1E2D50)
        )
    )
}
