package com.app.yuwai

import androidx.compose.runtime.MutableState

private class HomeScreenAppRowClick(
    private val app: AppPrivacyInfo,
    private val tempSelection: MutableState<Set<String>>
) : (Boolean) -> Unit {
    private fun setChecked(checked: Boolean) {
        // A true value removes the package and false adds it, the reverse of HomeScreenAppCheckboxChange.
        tempSelection.value =
            if (checked) tempSelection.value - app.packageName
            else tempSelection.value + app.packageName
    }

    override fun invoke(value: Boolean) = setChecked(value)
}

/** Row click of the app list: a selected package is removed, an unselected one added. */
internal fun HomeScreenItemClick(selected: Boolean, info: AppPrivacyInfo, tempSelection: MutableState<Set<String>>) =
    HomeScreenAppRowClick(info, tempSelection)(selected)
