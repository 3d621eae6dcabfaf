/*
 * Handles a dialog button press by acting on the activity. The target's type depends on kind, so
 * each kind must be paired with the object its cast expects: a HistoryRecord for kinds 0 and 1, a
 * FavoriteDevice otherwise.
 */
package app.transfer;

import android.content.DialogInterface;

import cn.drasazo.android.MainActivity;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 and kind 1 answer a request for a HistoryRecord. Any other kind removes a FavoriteDevice.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final MainActivity activity;
    public final Object target;

    public DialogClickListener(int kind, MainActivity activity, Object target) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Object device = this.target;
        MainActivity activity = this.activity;

        switch (kind) {
            case 0:
                // Kind 0 answers false and kind 1 answers true for the same request id.
                activity.respondToRequest(((HistoryRecord) device).id, false);
                return;
            case 1:
                activity.respondToRequest(((HistoryRecord) device).id, true);
                return;
            default:
                FavoriteDevice favoriteDevice = (FavoriteDevice) device;
                // Removes every favorite matched by a DelimitedRangeSearch built with kind 0 and
                // this device.
                CollectionsKt.removeAll(activity.favoriteDevices, new DelimitedRangeSearch(0, favoriteDevice));
                // If the stored deviceName was this device's endpointId, it is reset to empty so
                // it no longer names the removed device.
                if (Intrinsics.areEqual(activity.deviceName, favoriteDevice.endpointId)) {
                    activity.deviceName = "";
                }
                // The list is saved and then redrawn, after all changes to it are made.
                activity.saveFavoriteDevices();
                activity.refreshFavoriteDevices();
        }
    }
}
