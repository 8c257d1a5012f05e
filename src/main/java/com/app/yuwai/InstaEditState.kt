/*
 * Holds Compose snapshot state for an editable text element; every property is observable, so
 * composables that read one recompose when it is assigned.
 */
package com.app.yuwai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class InstaEditState {
    var text by mutableStateOf("Type Something")
    var r by mutableFloatStateOf(255f)
    var g by mutableFloatStateOf(255f)
    var b by mutableFloatStateOf(255f)
    var fontFrac by mutableFloatStateOf(0.1f)
    var fx by mutableFloatStateOf(0.5f)
    var fy by mutableFloatStateOf(0.5f)
    var rot by mutableFloatStateOf(0f)
}
