package com.app.yuwai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Picks the apps whose notifications are captured: the installed apps among
 * [AppPrivacyConfig.ALL_APPS]. Ticks go into a temporary selection; Done saves it, Cancel or a
 * dismiss drops it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppSelectionSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val apps = remember { mutableStateOf<List<AppPrivacyInfo>>(emptyList()) }
    val tempSelection = remember { mutableStateOf(HomeScreenConfig.getSelectedApps(context)) }
    LaunchedEffect(Unit) {
        apps.value = withContext(Dispatchers.IO) { filterInstalledApps(context) }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color(0xFF121318)
    ) {
        Column(modifier = Modifier.padding(horizontal = 20.dp)) {
            Text("Select apps", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
            val list = apps.value
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                items(
                    list.size,
                    key = HomeScreenSectionItemsKey({ (it as AppPrivacyInfo).packageName }, list),
                    contentType = HomeScreenSectionItemsContentType(HomeScreenSectionItemsNullKey(), list),
                    itemContent = { i -> HomeScreenItemContent(list, tempSelection)(this, i) }
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.End
            ) {
                TextButton(onClick = onDismiss) { cancelLabel() }
                Spacer(modifier = Modifier.width(8.dp))
                Button(
                    onClick = {
                        HomeScreenConfig.setSelectedApps(context, tempSelection.value)
                        onDismiss()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E3A8A))
                ) {
                    // As ComposableSingletonsMainActivityKt's doneLabel, whose RowScope lambda
                    // field cannot be invoked (it wraps an already wrapped composable lambda).
                    Text("Done", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
