/*
 * Deferred action that adds a set of keys to, or removes it from, the activity's selectedKeys,
 * then refreshes the history selection bar and redraws the history list; it returns Unit so it can
 * be passed as a Kotlin Function0.
 */
package app.transfer;

import cn.drasazo.android.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.Set;

public final class SelectionUpdater implements Function0 {
    public final boolean remove;
    public final MainActivity activity;
    public final Set items;

    public SelectionUpdater(MainActivity mainActivity, Set set, boolean remove) {
        this.remove = remove;
        this.activity = mainActivity;
        this.items = set;
    }

    @Override
    public final Object invoke() {
        Set set = items;
        boolean remove = this.remove;
        MainActivity mainActivity = activity;
        if (remove) {
            mainActivity.selectedKeys.removeAll(set);
        } else {
            mainActivity.selectedKeys.addAll(set);
        }
        mainActivity.refreshHistorySelectionBar();
        mainActivity.renderHistory();
        return Unit.INSTANCE;
    }
}
