package unnamed;

import android.content.Context;
import android.text.Spannable;

import androidx.compose.animation.AnimatedVisibilityScope;
import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.SpanStyle;
import androidx.compose.ui.text.platform.extensions.SpannableExtensions_androidKt;

import com.app.yuwai.AuthScreenKt;
import com.app.yuwai.NativeAdCardKt;
import com.app.yuwai.PaymentResult;
import com.app.yuwai.PaymentResultSheetKt;
import com.app.yuwai.PermissionTutorialSheetKt;
import com.app.yuwai.PrivacySettingsScreenKt;
import com.app.yuwai.SmsSettingsScreenKt;
import com.google.android.gms.ads.nativead.NativeAd;

import kotlinx.coroutines.channels.BufferedChannel;
import kotlinx.coroutines.sync.MutexImpl;

/**
 * One class serves several lambdas. kind picks which one, first and second are the captured
 * values, and arg1 to arg3 are the call arguments. A kind paired with the wrong captured types
 * fails at the cast.
 */
public final class LambdaDispatcher implements TriCallback {
    public final int kind;
    public final Object first;
    public final Object second;

    public LambdaDispatcher(int i, Object obj, Object obj2) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final Object invoke(Object arg1, Object arg2, Object arg3) {
        switch (this.kind) {
            case 0:
                // In the composable cases, arg1 is the scope, arg2 the Composer and arg3 an
                // Integer.
                return AuthScreenKt.authRowContent((MutableState) this.first, (MutableState) this.second, (RowScope) arg1, (Composer) arg2, (Integer) arg3);
            case 1:
                return BufferedChannel.c((ResultCallback) this.first, this.second, (Throwable) arg1, arg2, (CancellationContext) arg3);
            case 2:
                return MutexImpl.b((MutexImpl) this.first, this.second, (Throwable) arg1, arg2, (CancellationContext) arg3);
            case 3:
                return NativeAdCardKt.adCardContent((NativeAd) this.first, (Modifier) this.second, (AnimatedVisibilityScope) arg1, (Composer) arg2, (Integer) arg3);
            case 4:
                return PaymentResultSheetKt.sheetContent((PaymentResult) this.first, (ActionCallback) this.second, (ColumnScope) arg1, (Composer) arg2, (Integer) arg3);
            case 5:
                return PermissionTutorialSheetKt.tutorialContent((MutableState) this.first, (MutableIntState) this.second, (AnimatedVisibilityScope) arg1, (Composer) arg2, (Integer) arg3);
            case 6:
                // Cases 6 and 7 read second before first. This matches the second constructor,
                // which puts the state in first and the other value in second.
                return PrivacySettingsScreenKt.privacyContent((Context) this.second, (MutableState) this.first, (AnimatedVisibilityScope) arg1, (Composer) arg2, (Integer) arg3);
            case 7:
                return SmsSettingsScreenKt.smsContent((SmsSettingsHandler) this.second, (MutableState) this.first, (AnimatedVisibilityScope) arg1, (Composer) arg2, (Integer) arg3);
            default:
                // This branch handles every kind above 7.
                return SpannableExtensions_androidKt.a((Spannable) this.first, (QuadCallback) this.second, (SpanStyle) arg1, (Integer) arg2, (Integer) arg3);
        }
    }

    /**
     * The argument order differs from the field order: mutableState goes to first and context goes
     * to second.
     */
    public LambdaDispatcher(Context context, MutableState mutableState, int i) {
        this.kind = i;
        this.first = mutableState;
        this.second = context;
    }
}
