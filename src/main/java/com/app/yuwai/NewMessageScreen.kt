/*
 * Lets the user pick an SMS recipient by typing a name or a number. The trimmed query drives a
 * delayed contact lookup on the IO dispatcher, and the results are listed below the field, with
 * the typed number as an extra entry when it looks dialable. Picking a contact passes its phone
 * and name to onPick. Picking the typed number passes that number with an empty name. RecipientRow
 * draws every entry, and a row with no number line gets a '#' avatar.
 */
package com.app.yuwai

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Recipient search for a new SMS: contacts matching the typed name or number, or the typed number
 * itself. Picking one hands its number and name to [onPick].
 */
@Composable
fun NewMessageScreen(onPick: (address: String, name: String) -> Unit, onBack: () -> Unit) {
    val activity = LocalContext.current as Activity
    // Raw field text. The lookup keys on its trimmed form, so adding or removing spaces at either
    // end starts no new lookup.
    var query by remember { mutableStateOf("") }
    var matches by remember { mutableStateOf<List<Recipient>>(emptyList()) }
    val onPickContact: (Recipient) -> Unit = { onPick(it.phone, it.name) }
    val typed = query.trim()
    // Something that can be dialled: digits, with only the usual separators around them.
    val typedNumber = typed.takeIf { t -> t.any { it.isDigit() } && t.all { it.isDigit() || it in "+-() " } }

    // Keyed on the trimmed query, so each change cancels the running effect together with its
    // delay or pending lookup. A lookup for older text therefore never sets matches.
    LaunchedEffect(typed) {
        // An empty query clears the list at once, with no pause and no lookup.
        if (typed.isEmpty()) {
            matches = emptyList()
            return@LaunchedEffect
        }
        // A short pause so fast typing runs one lookup, not one per key.
        delay(200)
        // Example: typing "a" then "n" within 200 ms restarts the effect on the second key, so
        // findContactMatches runs once, for "an", 200 ms after the last key.
        matches = withContext(Dispatchers.IO) { findContactMatches(activity, typed) }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF121318)).padding(horizontal = 12.dp)) {
        SubScreenHeader("New message", onBack)
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Name or number", color = Color.Gray) },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = Color(0xFF1E3A8A),
                unfocusedBorderColor = Color(0xFF4B5563),
                cursorColor = Color.White
            )
        )
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // The typed number comes first unless a contact already has exactly that number.
            if (typedNumber != null && matches.none { it.phone == typedNumber }) {
                item {
                    // The empty subtitle makes RecipientRow draw a '#' avatar and no number line.
                    RecipientRow("Send to $typedNumber", "", onClick = { onPick(typedNumber, "") })
                }
            }
            // A LazyColumn needs unique keys, so each phone may appear only once in matches.
            items(matches, key = { it.phone }) { contact ->
                RecipientRow(contact.name, contact.phone, onClick = ContactPickAction(onPickContact, contact))
            }
        }
    }
}

/** One suggestion: an initial avatar, the name and the number below it. */
@Composable
private fun RecipientRow(title: String, subtitle: String, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area also takes the tap.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(38.dp).clip(CircleShape).background(Color(0xFF1E3A8A)),
            contentAlignment = Alignment.Center
        ) {
            // The avatar shows '#' for a row without a number or with an empty title. Otherwise it
            // shows the title's first character in upper case.
            Text(
                text = if (subtitle.isEmpty()) "#" else title.firstOrNull()?.uppercase() ?: "#",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // The number line appears only when there is a number.
            if (subtitle.isNotEmpty()) Text(subtitle, color = Color.Gray, fontSize = 13.sp)
        }
    }
}
