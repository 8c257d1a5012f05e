package com.app.yuwai

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

@Composable
private fun AnimatedContentScope.pageContent(settledPage: Int) {
    // Pages 0 to 3 map to the four legal steps. Any other index draws nothing and gives no error.
    when (settledPage) {
        0 -> AboutPage()
        1 -> TermsPage()
        2 -> PrivacyPage()
        3 -> PermissionsPage()
    }
}
