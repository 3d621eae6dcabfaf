/*
 * Runnable that clears the activity's paused flag and, unless the activity is finishing, rebuilds
 * its content from the current resource configuration, passing the forced flag on unchanged.
 */
package app.transfer;

import android.content.res.Configuration;

import cn.drasazo.android.MainActivity;

public final class ConfigurationTask implements Runnable {
    public final MainActivity activity;
    public final boolean forced;

    public ConfigurationTask(MainActivity activity, boolean forced) {
        this.activity = activity;
        this.forced = forced;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // Cleared before the finishing check, so the flag is reset even when no rebuild follows.
        activity.paused = false;
        if (!activity.isFinishing()) {
            Configuration configuration = activity.getResources().getConfiguration();
            activity.recreateContent(configuration, this.forced);
        }
    }
}
