/*
 * Handles the system back gesture: from the tasks tab it returns to the tab stored in previousTab,
 * and from any other tab it finishes the activity.
 */
package app.transfer;

import android.window.OnBackInvokedCallback;

import cn.drasazo.android.MainActivity;

public final class BackCallback implements OnBackInvokedCallback {

    public final MainActivity activity;

    public BackCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        MainActivity activity = this.activity;
        if (activity.currentTab == Tab.TASKS) {
            activity.selectTab(activity.previousTab);
        } else {
            activity.finish();
        }
    }
}
