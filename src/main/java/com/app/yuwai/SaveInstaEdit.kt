/*
 * Provides the editor's Save button. A click sets the shared saving flag and launches
 * saveInstaEdit, which renders source with st on the IO dispatcher. When rendering finishes, it
 * clears the flag and, if a file came back, clears the stored draft and passes the file's absolute
 * path to onSave. The flag both disables the button and switches its label, so another click is
 * blocked while a save runs.
 */
package com.app.yuwai

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

private suspend fun saveInstaEdit(
    draftKey: String?,
    context: Context,
    onSave: (String) -> Unit,
    source: Bitmap,
    st: InstaEditState,
    saving: MutableState<Boolean>,
) {
    val file = withContext(Dispatchers.IO) {
        renderEditedImage(context, source, st)
    }
    // The flag is cleared whether or not a file was produced. A null file skips draft cleanup and
    // onSave, so the draft is kept.
    saving.value = false
    file?.let {
        // The stored draft is no longer needed once the edited image is saved.
        draftKey?.let { HomeScreenConfig.clearInstaDraft(context, it) }
        onSave(it.absolutePath)
    }
}

/** The editor's Save button: renders [source] with [st] through saveInstaEdit and hands the file path to onSave. */
@Composable
internal fun InstaSaveButton(
    draftKey: String?,
    source: Bitmap?,
    st: InstaEditState,
    saving: MutableState<Boolean>,
    modifier: Modifier = Modifier,
    onSave: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    Button(
        onClick = {
            if (source != null) {
                // Set in the click handler itself, so enabled turns false before the coroutine
                // starts.
                saving.value = true
                scope.launch { saveInstaEdit(draftKey, context, onSave, source, st, saving) }
            }
        },
        enabled = source != null && !saving.value,
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E3A8A), contentColor = Color.White),
    ) { Text(if (saving.value) "Saving…" else "Save") }
}
