/*
 * Renders one row of a lazy list of apps: a colored dot, the app name and a checkbox, all driven
 * by whether the app's package name is in the shared tempSelection set. The row click and the
 * checkbox each hand off to a separate handler, and both handlers are passed tempSelection.
 * Because the checked state is read from tempSelection.value during composition, the row reflects
 * any change to that set when it recomposes.
 */
package com.app.yuwai

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Items are looked up by position, so each index passed to invoke must be within items' bounds or
 * items[index] throws.
 */
internal class HomeScreenItemContent(
    private val items: List<AppPrivacyInfo>,
    private val tempSelection: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val info = items[index]
        // Selection is keyed by packageName, so two entries with the same package name share one
        // checked state.
        val selected = tempSelection.value.contains(info.packageName)
        // The same per-package color fills the dot and the checked checkbox, so an app's dot and
        // its checkbox match.
        val appColor = Color(HomeScreenConfig.getAppColor(info.packageName))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The whole row is clickable and passes the value of selected read at
                    // composition, so tapping anywhere on the row, not only the checkbox, goes to
                    // the click handler.
                    HomeScreenItemClick(selected, info, tempSelection)
                }
                .padding(horizontal = 4.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(appColor)
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the name all the leftover width, which pushes the checkbox to the
            // row's end.
            Text(
                text = info.displayName,
                color = Color.White,
                fontSize = 15.sp,
                modifier = Modifier.weight(1f)
            )
            // Unlike the row click, which passes the current selected flag, the checkbox passes
            // the new checked value it reports.
            Checkbox(
                checked = selected,
                onCheckedChange = { checked ->
                    HomeScreenCheckChange(info, tempSelection, checked)
                },
                colors = CheckboxDefaults.colors(
                    checkedColor = appColor,
                    uncheckedColor = Color.Gray
                )
            )
        }
    }
}
