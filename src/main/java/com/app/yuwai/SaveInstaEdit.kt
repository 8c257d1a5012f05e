package com.app.yuwai

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveInstaEdit(
    draftKey: String?,
    context: Context,
    onSave: (String) -> Unit,
    asbmp: Bitmap,
    st: InstaEditState,
    saving: MutableState<Boolean>,
) {
    // Rendering runs off the main thread; a null result means nothing was saved, so the draft is
    // kept and onSave is not called.
    val file = withContext(Dispatchers.IO) {
        renderEditedImage(context, asbmp, st)
    }
    // The saving flag is cleared whether or not rendering produced a file.
    saving.value = false
    file?.let {
        // The stored draft is no longer needed once the edited image is saved.
        draftKey?.let { HomeScreenConfig.clearInstaDraft(context, it) }
        onSave(it.absolutePath)
    }
}
