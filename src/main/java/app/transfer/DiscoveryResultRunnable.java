/*
 * Applies the outcome of one device search to the activity. It re-enables the refresh button, then
 * either stores the found devices and drops a selection that is no longer present, or clears the
 * list and selection and shows an error toast. It finally redraws the nearby list. A result whose
 * request id no longer equals displayMode is dropped.
 */
package app.transfer;

import android.view.View;

import cn.drasazo.android.MainActivity;

import com.adehehe.fling.R;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import core.FailureValue;
import core.ResultUtils;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DiscoveryResultRunnable implements Runnable {
    public final int requestId;
    public final MainActivity activity;
    public final Object result;

    public DiscoveryResultRunnable(int i, MainActivity mainActivity, Object obj) {
        this.requestId = i;
        this.activity = mainActivity;
        this.result = obj;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        int i = this.requestId;
        Object obj = this.result;
        // A result for an older request, or one that arrives while the activity is finishing,
        // changes nothing, not even the loading flag.
        if (i == mainActivity.displayMode && !mainActivity.isFinishing()) {
            mainActivity.isLoading = false;
            View view = mainActivity.discoveryRefreshButton;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("discoveryRefreshButton");
                throw null;
            }
            view.setEnabled(true);
            View view2 = mainActivity.discoveryRefreshButton;
            if (view2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("discoveryRefreshButton");
                throw null;
            }
            view2.setAlpha(1.0f);
            // Any result not wrapped as a FailureValue is treated as the device list.
            if (!(obj instanceof FailureValue)) {
                List devices = (List) obj;
                // The list is stored as a new ArrayList, so later changes to the result list are
                // not shared with the activity.
                mainActivity.discoveredDevices = new ArrayList(devices);
                List combined = CollectionsKt.plus(mainActivity.historyItems, devices);
                // Keep the current selection only if it is still among the known devices.
                boolean found = false;
                if (!combined.isEmpty()) {
                    Iterator it = combined.iterator();
                    while (it.hasNext()) {
                        // For example, if currentRoomCode is "X" and no history item or discovered
                        // device has the id "X", the selection is cleared to "".
                        if (Intrinsics.areEqual(((DiscoveredDevice) it.next()).deviceId, mainActivity.currentRoomCode)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    mainActivity.currentRoomCode = "";
                }
            }
            // This is non-null only for a failure, in which case the success branch above was
            // skipped.
            Throwable th = ResultUtils.exceptionOrNull(obj);
            if (th != null) {
                mainActivity.discoveredDevices = new ArrayList(EmptyList.INSTANCE);
                mainActivity.currentRoomCode = "";
                String message = th.getMessage();
                // An exception without a message falls back to the network retry text.
                if (message == null) {
                    message = mainActivity.getString(R.string.network_retry);
                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                }
                String string = mainActivity.getString(R.string.search_failed, message);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                mainActivity.showToast(string);
            }
            // This runs on both success and failure, so the list always shows the new state.
            mainActivity.refreshNearbyDevices();
        }
    }
}
