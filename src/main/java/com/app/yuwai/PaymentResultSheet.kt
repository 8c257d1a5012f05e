/*
 * Shows the outcome of a purchase in a white modal bottom sheet that opens at full height. The
 * sheet has its own grey handle, a title and message chosen by the PaymentResult, and an Ok
 * button. Ok first animates the sheet closed and only then calls onDismiss; a swipe or an outside
 * tap calls onDismiss directly through onDismissRequest.
 */
package com.app.yuwai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * A narrow 36 by 4 dp pill in 30% black, used in place of the default handle.
 */
@Composable
private fun dragHandleContent() { Box(
    modifier = Modifier
        .padding(top = 12.dp, bottom = 4.dp)
        .width(36.dp).height(4.dp)
        .clip(CircleShape)
        .background(Color.Black.copy(alpha = 0.3f))
) }
@Composable
private fun RowScope.okButtonContent() {
    Text("Ok", fontSize = 14.sp, fontWeight = FontWeight.Bold)
}


/**
 * The outcome of a purchase in a bottom sheet with the drag handle above; Ok (or dismissing the
 * sheet) calls [onDismiss], which clears PurchaseManager.paymentResult.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaymentResultSheet(result: PaymentResult, onDismiss: () -> Unit) {
    // skipPartiallyExpanded makes the sheet open straight to full height and lets hide() go
    // straight to hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.White,
        dragHandle = { dragHandleContent() }
    ) { sheetContent(result, sheetState, onDismiss) }
}

/** Title, message and the Ok button, which slides the sheet away before dismissing. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.sheetContent(result: PaymentResult, sheetState: SheetState, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The when is used as a value, so it must cover every PaymentResult; any new result needs its
    // own title and message pair here.
    val (title, message) = when (result) {
        PaymentResult.Success ->
            "Payment successful" to "Thank you! Yuwai Plus unlocks as soon as Google Play confirms your purchase."
        PaymentResult.Cancelled ->
            "Payment cancelled" to "You have not been charged. You can subscribe any time from Yuwai Plus."
    }
    Text(
        title, color = Color(0xFF121318), fontSize = 20.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 12.dp)
    )
    Text(
        message, color = Color(0xFF4B5563), fontSize = 14.sp, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp)
    )
    // invokeOnCompletion runs when hide() finishes or is cancelled, so onDismiss is called either
    // way; when hide() finishes, that happens only after the sheet has left the screen.
    Button(
        onClick = { scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() } },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E3A8A), contentColor = Color.White)
    ) { okButtonContent() }
    Spacer(Modifier.height(24.dp))
}
