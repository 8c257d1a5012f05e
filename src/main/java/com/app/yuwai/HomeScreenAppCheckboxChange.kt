/*
 * Applies one checkbox toggle to a Compose state that holds the selected package names.
 * HomeScreenCheckChange builds the function object and calls it at once.
 */
package com.app.yuwai

import androidx.compose.runtime.MutableState

private class HomeScreenAppCheckboxChange(
    private val checked: Boolean,
    private val app: AppPrivacyInfo,
    private val tempSelection: MutableState<Set<String>>
) : () -> Unit {
    private fun setChecked() {
        // A new set is assigned rather than changed in place. Adding a package that is present, or
        // removing one that is absent, leaves the contents the same.
        tempSelection.value = if (checked) {
            tempSelection.value + app.packageName
        } else {
            tempSelection.value - app.packageName
        }
    }

    override fun invoke() = setChecked()
}

/** Checkbox change of the app list: checked adds the package, unchecked removes it. */
internal fun HomeScreenCheckChange(info: AppPrivacyInfo, tempSelection: MutableState<Set<String>>, checked: Boolean) =
    HomeScreenAppCheckboxChange(checked, info, tempSelection)()
