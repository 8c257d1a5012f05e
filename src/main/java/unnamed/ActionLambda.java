package unnamed;

import androidx.compose.foundation.text.KeyboardActionScope;

import com.app.yuwai.MainActivityKt;

public final class ActionLambda implements ResultCallback {
    public final Object receiver;
    public final boolean enabled;
    public final int kind;

    /**
     * Kinds 0 and 2 use this constructor. receiver holds the state or the controller.
     */
    public ActionLambda(TransformState transformViewState, boolean enableTransformation, int i) {
        this.kind = i;
        this.receiver = transformViewState;
        this.enabled = enableTransformation;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.kind) {
            case 0:
                TransformViewState state = (TransformViewState) this.receiver;
                // Both switches get the enabled flag before the transform is bound to the input.
                boolean enable = this.enabled;
                ((PrimarySwitch) state.first).setEnabled(enable);
                ((SecondarySwitch) state.second).setActive(enable);
                ViewSubject input = (ViewSubject) arg;
                return new BoundTransform(input, state, 0);
            case 1:
                return MainActivityKt.onKeyboardAction(this.enabled, (ActionCallback) this.receiver, (KeyboardActionScope) arg);
            default:
                TransformController controller = (TransformController) this.receiver;
                controller.setTransformEnabled(this.enabled);
                // Kind 1 pairs BoundTransform with the controller, and kind 0 pairs it with the
                // state.
                return new BoundTransform((ViewSubject) arg, controller, 1);
        }
    }

    /**
     * Always builds kind 1.
     */
    public ActionLambda(boolean enableCloudBackup, ActionCallback onViewPrivacy) {
        this.kind = 1;
        this.enabled = enableCloudBackup;
        this.receiver = onViewPrivacy;
    }

}
