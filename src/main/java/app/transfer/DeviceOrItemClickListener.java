/*
 * Click handler whose kind decides what the payload is: kind 0 selects a discovered device, kind 1
 * a favorite device, and any other kind opens a history item.
 */
package app.transfer;

import android.view.View;

import cn.drasazo.android.MainActivity;

public final class DeviceOrItemClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;

    public DeviceOrItemClickListener(int kind, MainActivity activity, Object obj) {
        super();
        this.kind = kind;
        this.activity = activity;
        this.payload = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Object payload = this.payload;
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                // Choosing a discovered device clears the favorite selection, and case 1 does the
                // reverse, so one click leaves only one of the two selections set. Both device
                // lists are refreshed afterwards so they reflect the new choice.
                activity.currentRoomCode = ((DiscoveredDevice) payload).deviceId;
                activity.deviceName = "";
                activity.refreshFavoriteDevices();
                activity.refreshNearbyDevices();
                return;
            }
            case 1: {
                activity.deviceName = ((FavoriteDevice) payload).endpointId;
                activity.currentRoomCode = "";
                activity.refreshFavoriteDevices();
                activity.refreshNearbyDevices();
                return;
            }
            default: {
                activity.openHistoryItem((TransferItemDetail) payload);
                return;
            }
        }
    }
}
