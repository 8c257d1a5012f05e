/*
 * Builds, through KeyguardManager, the intent that asks the user to confirm their lock-screen
 * credential.
 */
package unnamed;

import android.app.KeyguardManager;
import android.content.Intent;

public abstract class DeviceCredentialHelper {

    public static Intent createCredentialIntent(KeyguardManager keyguardManager, CharSequence text, CharSequence text2) {
        // The platform returns null when the device has no secure lock screen.
        return keyguardManager.createConfirmDeviceCredentialIntent(text, text2);
    }

}
