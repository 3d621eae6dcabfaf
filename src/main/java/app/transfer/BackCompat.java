/*
 * Registers a back callback with the given platform dispatcher, which then calls it whenever the
 * user navigates back.
 */
package app.transfer;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCompat {
    public static void register(OnBackInvokedDispatcher onBackInvokedDispatcher, BackCallback backCallback) {
        // Priority 0 is the default priority.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(0, backCallback);
    }
}
