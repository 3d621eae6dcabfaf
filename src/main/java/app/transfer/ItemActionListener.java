/*
 * Click listener that asks the activity to select its stored Tab. The kind 0 case and the default
 * branch make the same selectTab call, so kind does not change the outcome.
 */
package app.transfer;

import android.view.View;

import cn.drasazo.android.MainActivity;

public final class ItemActionListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Tab item;

    public ItemActionListener(MainActivity activity, Tab item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        Tab item = this.item;
        MainActivity activity = this.activity;
        switch (this.kind) {
            default:
                activity.selectTab(item);
                return;
            case 0:
                activity.selectTab(item);
                return;
        }
    }
}
