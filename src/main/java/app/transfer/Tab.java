/*
 * The app's tabs in declaration order, each pairing a title string resource with an icon drawable;
 * TASKS reuses the receive icon.
 */
package app.transfer;

import com.adehehe.fling.R;

public enum Tab {
    SEND(R.string.tab_send, R.drawable.nav_send),
    RECEIVE(R.string.tab_receive, R.drawable.nav_receive),
    TASKS(R.string.tab_tasks, R.drawable.nav_receive),
    HISTORY(R.string.tab_history, R.drawable.nav_history),
    SETTINGS(R.string.tab_settings, R.drawable.nav_settings);

    public final int titleRes;
    public final int iconRes;

    Tab(int i, int i2) {
        this.titleRes = i;
        this.iconRes = i2;
    }
}
