/*
 * Runnable that shows its message as an announcement on the given activity. Both branches of the
 * kind switch make the same showAnnouncement call, so every kind value gives the same result.
 */
package app.transfer;

import cn.drasazo.android.MainActivity;

public final class ActivityTask implements Runnable {

    public final int kind;
    public final MainActivity activity;
    public final String message;

    public ActivityTask(int kind, MainActivity activity, String message) {
        this.kind = kind;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        String message = this.message;
        MainActivity activity = this.activity;

        switch (kind) {
            case 0:
                activity.showAnnouncement(message);
                return;
            default:
                activity.showAnnouncement(message);
                return;
        }
    }
}
