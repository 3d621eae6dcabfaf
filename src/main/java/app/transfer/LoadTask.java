/*
 * Runnable that calls MainActivity.fetchIdentity for a path, then posts the outcome to the UI
 * thread as a RetryTargetTask, together with the history record and entry list it was given.
 */
package app.transfer;

import cn.drasazo.android.MainActivity;

import java.util.ArrayList;

import result.Failure;

public final class LoadTask implements Runnable {
    public final MainActivity activity;
    public final HistoryRecord entry;
    public final ArrayList entries;
    public final String path;

    public LoadTask(MainActivity mainActivity, String str, HistoryRecord historyRecord, ArrayList arrayList) {
        super();
        this.activity = mainActivity;
        this.path = str;
        this.entry = historyRecord;
        this.entries = arrayList;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        String path = this.path;
        Object obj;
        try {
            obj = MainActivity.fetchIdentity(path);
        } catch (Throwable th) {
            // Any Throwable, errors included, is wrapped in a Failure instead of escaping. The
            // UI-thread task therefore always runs and gets either the fetched value or the
            // Failure.
            obj = new Failure(th);
        }
        mainActivity.runOnUiThread(new RetryTargetTask(obj, mainActivity, this.entry, this.entries, path));
    }
}
