/*
 * Keeps the activity's selected keys in step with a row checkbox: checking adds the record's id
 * and unchecking removes it, and after either change the selection bar is refreshed and then the
 * history list is redrawn.
 */
package app.transfer;

import android.widget.CompoundButton;

import cn.drasazo.android.MainActivity;

// Row checkbox adds or removes the entry's id in the activity's selected keys.
public final class TaskCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final HistoryRecord item;
    public final MainActivity activity;

    public TaskCheckListener(HistoryRecord item, MainActivity activity) {
        this.item = item;
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            activity.selectedKeys.add(item.id);
        } else {
            activity.selectedKeys.remove(item.id);
        }
        activity.refreshHistorySelectionBar();
        activity.renderHistory();
    }
}
