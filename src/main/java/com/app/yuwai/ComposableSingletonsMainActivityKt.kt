/*
 * Holds nineteen composable lambdas, each built once by composableLambdaInstance with its own
 * integer key and the tracking flag false, and each forwarding to exactly one private composable
 * in the same object. Fourteen take a scope argument (LazyItemScope, RowScope,
 * AnimatedContentScope or AnimatedVisibilityScope) so that they match the slot they are passed to.
 * The private bodies draw fixed labels, spacers, icons and an offline notice, all with hard-coded
 * sizes and colors. Apart from these properties, whose setters are private, the object keeps no
 * state. The top-level RowScope.unlockLabel extension reaches one of them directly.
 */
package com.app.yuwai

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambda instances used by the MainActivity screens.
object ComposableSingletonsMainActivityKt {
    /**
     * Each property name repeats the key passed to composableLambdaInstance, so name and key stay
     * paired. Every key in this object is distinct, and a new entry should keep it that way.
     */
    internal var `lambda$-1132972342` = composableLambdaInstance(-1132972342, false) @Composable { scope: LazyItemScope ->
        smallSpacer(scope)
    }
        /**
         * An internal var with a private setter lets other code in the module read the lambda,
         * while only this object can replace it.
         */
        private set

    /**
     * Draws the 12.sp grey "Upgrade" label. The 13.sp "Upgrade" lambda below sets no color and so
     * takes the surrounding content color.
     */
    internal var `lambda$-1286966962` = composableLambdaInstance(-1286966962, false) @Composable { scope: RowScope ->
        upgradeLabel(scope)
    }
        private set

    /**
     * Receives both the AnimatedContentScope and the TitleInfo being shown, and passes only the
     * TitleInfo on to YuwaiTopTitle.
     */
    internal var `lambda$-1815340774` = composableLambdaInstance(-1815340774, false) @Composable { scope: AnimatedContentScope, info: TitleInfo ->
        topTitleContent(scope, info)
    }
        private set

    internal var `lambda$1665034490` = composableLambdaInstance(1665034490, false) @Composable { addIcon() }
        private set

    /**
     * Draws nothing, because the body only evaluates Unit, which leaves the slot empty.
     */
    internal var `lambda$231868198` = composableLambdaInstance(231868198, false) @Composable { emptyBlock() }
        private set

    /**
     * Shows the same "Cancel" text as lambda$-583242931, but in white at 0.6 alpha and with the
     * default size and weight.
     */
    internal var `lambda$1673174800` = composableLambdaInstance(1673174800, false) @Composable { scope: RowScope ->
        dimmedCancelLabel(scope)
    }
        private set

    /**
     * The 12.dp counterpart of the 6.dp spacer in lambda$-1132972342.
     */
    internal var `lambda$150601976` = composableLambdaInstance(150601976, false) @Composable { scope: LazyItemScope ->
        largeSpacer(scope)
    }
        private set

    /**
     * Supplies the full-size "no internet" notice as content that takes an
     * AnimatedVisibilityScope.
     */
    internal var `lambda$1057275656` = composableLambdaInstance(1057275656, false) @Composable { scope: AnimatedVisibilityScope ->
        noInternetContent(scope)
    }
        private set

    /**
     * Empty like lambda$231868198, but kept under its own key.
     */
    internal var `lambda$-1302699167` = composableLambdaInstance(-1302699167, false) @Composable { emptyPlaceholder() }
        private set

    /**
     * The same lambda is invoked by the top-level RowScope.unlockLabel extension at the end of the
     * file.
     */
    internal var `lambda$-1709125162` = composableLambdaInstance(-1709125162, false) @Composable { scope: RowScope ->
        unlockLabel(scope)
    }
        private set

    internal var `lambda$-312473003` = composableLambdaInstance(-312473003, false) @Composable { deleteAccountTitle() }
        private set

    /**
     * Row content that shows sign-in text followed by the Google logo.
     */
    internal var `lambda$-1977347262` = composableLambdaInstance(-1977347262, false) @Composable { scope: RowScope ->
        signInWithGoogleRow(scope)
    }
        private set

    internal var `lambda$-583242931` = composableLambdaInstance(-583242931, false) @Composable { scope: RowScope ->
        cancelLabel(scope)
    }
        private set

    /**
     * Lazy-list item shown when there are no notifications.
     */
    internal var `lambda$-333397813` = composableLambdaInstance(-333397813, false) @Composable { scope: LazyItemScope ->
        noNotificationsText(scope)
    }
        private set

    internal var `lambda$2072702239` = composableLambdaInstance(2072702239, false) @Composable { scope: RowScope ->
        startLabel(scope)
    }
        private set

    /**
     * Takes no scope, so it can be placed in any composable slot.
     */
    internal var `lambda$738143137` = composableLambdaInstance(738143137, false) @Composable { betaBadge() }
        private set

    internal var `lambda$547789574` = composableLambdaInstance(547789574, false) @Composable { scope: RowScope ->
        upgradeBadgeLabel(scope)
    }
        private set

    internal var `lambda$480444635` = composableLambdaInstance(480444635, false) @Composable { scope: RowScope ->
        doneLabel(scope)
    }
        private set

    internal var `lambda$1994274972` = composableLambdaInstance(1994274972, false) @Composable { scope: RowScope ->
        manageSubscriptionLabel(scope)
    }
        private set

    /**
     * Gives a 6.dp vertical gap inside a lazy list item.
     */
    @Composable
private fun smallSpacer(scope: androidx.compose.foundation.lazy.LazyItemScope) {
    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(6.dp))
}

    /**
     * The C0C0C0 grey keeps this label dimmer than the white labels elsewhere in the object.
     */
    @Composable
private fun upgradeLabel(scope: androidx.compose.foundation.layout.RowScope) {
    androidx.compose.material3.Text(
        text       = "Upgrade",
        fontSize   = 12.sp,
        fontWeight = FontWeight.SemiBold,
        color      = Color(0xFFC0C0C0)
    )
}

    /**
     * Draws the title through YuwaiTopTitle, so changing how the title looks happens there rather
     * than here.
     */
    @Composable
private fun topTitleContent(scope: androidx.compose.animation.AnimatedContentScope, info: com.app.yuwai.TitleInfo) {
    com.app.yuwai.YuwaiTopTitle(info)
}

    @Composable
private fun addIcon() {
    Icon(Icons.Default.Add, contentDescription = "Add", tint = Color.White)
}

    @Composable
private fun emptyBlock() {
    Unit
}

    /**
     * 0.6 alpha on white gives 60% opacity, so this Cancel label looks muted.
     */
    @Composable
private fun dimmedCancelLabel(scope: androidx.compose.foundation.layout.RowScope) {
    androidx.compose.material3.Text("Cancel", color = Color.White.copy(alpha = 0.6f))
}

    @Composable
private fun largeSpacer(scope: androidx.compose.foundation.lazy.LazyItemScope) {
    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(12.dp))
}

    /**
     * Centers the notice in all available space, with 20.dp of padding on the left and right.
     */
    @Composable
private fun noInternetContent(scope: androidx.compose.animation.AnimatedVisibilityScope) {
    Box(
        modifier         = Modifier.fillMaxSize().padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center
    ) {
        // Stacks from the top: the 72.dp icon, a 20.dp gap, the title, an 8.dp gap, then the hint.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // The orange tint is drawn at 0.6 alpha. The null contentDescription makes the icon
            // decorative, so accessibility services skip it.
            Icon(
                imageVector        = Icons.Default.Warning,
                contentDescription = null,
                tint               = Color(0xFFFFA726).copy(alpha = 0.6f),
                modifier           = Modifier.size(72.dp)
            )
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                text       = "No Internet Connection",
                color      = Color.White,
                fontSize   = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp))
            // A lineHeight of 18.sp over 13.sp text adds 5.sp between lines, and TextAlign.Center
            // keeps wrapped lines centered.
            Text(
                text      = "Turn on mobile data or Wi-Fi",
                color     = Color(0xFF9CA3AF),
                fontSize  = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp
            )
        }
    }
}

    @Composable
private fun emptyPlaceholder() {
    Unit
}

    /**
     * The same size and weight as cancelLabel, so both buttons of a pair match.
     */
    @Composable
private fun unlockLabel(scope: androidx.compose.foundation.layout.RowScope) {
    androidx.compose.material3.Text(
        text = "Unlock", fontSize = 13.sp, fontWeight = FontWeight.SemiBold
    )
}

    /**
     * White bold text used as a dialog-style title for deleting the account.
     */
    @Composable
private fun deleteAccountTitle() {
    Text("Delete Account?", color = Color.White, fontWeight = FontWeight.Bold)
}

    /**
     * Places the text, an 8.dp gap and a 16.dp logo side by side within the caller's Row.
     */
    @Composable
private fun signInWithGoogleRow(scope: RowScope) {
    Text("Sign in with", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Spacer(modifier = Modifier.width(8.dp))
    // Loads the logo from the ic_google_logo drawable. Its description is null because the text
    // beside it already names the action.
    Image(
        painter            = painterResource(id = R.drawable.ic_google_logo),
        contentDescription = null,
        modifier           = Modifier.size(16.dp)
    )
}

    @Composable
private fun cancelLabel(scope: androidx.compose.foundation.layout.RowScope) {
    androidx.compose.material3.Text(
        text = "Cancel", fontSize = 13.sp, fontWeight = FontWeight.SemiBold
    )
}

    /**
     * Pads 20.dp at the sides and 32.dp at the top and bottom, then centers grey bodyLarge text
     * taken from the current MaterialTheme.
     */
    @Composable
private fun noNotificationsText(scope: androidx.compose.foundation.lazy.LazyItemScope) {
    Box(
        modifier         = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 32.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text  = "No notifications yet",
            style = MaterialTheme.typography.bodyLarge,
            color = Color.Gray
        )
    }
}

    /**
     * At 16.sp this label is larger than the 13.sp button labels.
     */
    @Composable
private fun startLabel(scope: androidx.compose.foundation.layout.RowScope) {
    androidx.compose.material3.Text(
        text = "Start", fontSize = 16.sp, fontWeight = FontWeight.SemiBold
    )
}

    /**
     * Amber 11.sp bold text, with 6.dp of horizontal and 2.dp of vertical padding applied through
     * its own modifier.
     */
    @Composable
private fun betaBadge() {
    Text(
        "Beta",
        color      = Color(0xFFFFC107),
        fontSize   = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier   = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

    @Composable
private fun upgradeBadgeLabel(scope: androidx.compose.foundation.layout.RowScope) {
    androidx.compose.material3.Text(
        text = "Upgrade", fontSize = 13.sp, fontWeight = FontWeight.SemiBold
    )
}

    /**
     * White bold text with no size given, so it uses the inherited text style.
     */
    @Composable
private fun doneLabel(scope: androidx.compose.foundation.layout.RowScope) {
    androidx.compose.material3.Text("Done", color = Color.White, fontWeight = FontWeight.Bold)
}

    /**
     * 16.sp bold white, matching the emphasis of the Start label.
     */
    @Composable
private fun manageSubscriptionLabel(scope: androidx.compose.foundation.layout.RowScope) {
    androidx.compose.material3.Text(
        text       = "Manage Subscription",
        fontSize   = 16.sp,
        fontWeight = FontWeight.Bold,
        color      = Color.White
    )
}
}

/** The "Unlock" button text (13.sp SemiBold) of the inline PIN prompt, drawn by the object's lambda (see [unwrapped]). */
@Composable
internal fun RowScope.unlockLabel() {
    // Calls the stored lambda with this RowScope as its argument, the composer active at this call
    // site, and 0 as the third argument.
    ComposableSingletonsMainActivityKt.`lambda$-1709125162`.unwrapped(this, currentComposer, 0)
}
