/*
 * Runs a deferred action on a saved favorite device. Kind 0 opens a rename dialog seeded with the
 * device's alias; any other kind shows a delete confirmation whose positive button passes the
 * device to a DialogClickListener.
 */
package app.transfer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Window;

import cn.drasazo.android.MainActivity;

import com.adehehe.fling.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DeviceActionTask implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final FavoriteDevice device;

    public DeviceActionTask(MainActivity mainActivity, FavoriteDevice favoriteDevice, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.device = favoriteDevice;
    }

    @Override
    public final Object invoke() {
        Unit done = Unit.INSTANCE;
        FavoriteDevice favoriteDevice = this.device;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                // The new name is applied through a FavoriteAction bound to the same activity and
                // device.
                mainActivity.showRenameDialog(favoriteDevice.alias, new FavoriteAction(0, mainActivity, favoriteDevice));
                return done;
            default:
                // The negative button has a null listener, so it only closes the dialog.
                Dialog dialog = new AlertDialog.Builder(mainActivity)
                        .setMessage(mainActivity.getString(R.string.confirm_delete_favorite, favoriteDevice.alias))
                        .setNegativeButton(R.string.text_051, null)
                        .setPositiveButton(R.string.delete_favorite_device, new DialogClickListener(2, mainActivity, favoriteDevice)).create();
                dialog.show();
                // The window background is replaced after show(); getWindow can return null, hence
                // the check.
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(mainActivity.createRoundedBackground(-1, 20.0f, -1840406));
                }
                return done;
        }
    }
}
