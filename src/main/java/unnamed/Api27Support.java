/*
 * Flags once, at load, whether the device runs API 27 or later.
 */
package unnamed;

import android.os.Build;

public interface Api27Support {
    boolean apiAtLeast27 = Build.VERSION.SDK_INT >= 27;
}
