/*
 * Handles a click on a popup entry by dismissing the popup stored in the shared holder and then
 * passing the entry's value to a callback. Kind 0 sends a PickerOption's key to a general
 * callback, and any other kind sends a String tag to an accent theme action.
 */
package app.transfer;

import android.view.View;
import android.widget.PopupWindow;

import cn.drasazo.android.MainActivity;
import kotlin.jvm.functions.Function1;
import runtime.DialogHolder;

public final class ClickHandler implements View.OnClickListener {
    public final DialogHolder holder;
    /**
     * Chooses the branch in onClick; only 0 has its own branch, and every other value takes the
     * default path.
     */
    public final int kind;
    public final Function1 listener;
    public final Object tag;

    public ClickHandler(DialogHolder dialogHolder, Function1 favoriteSaveCallback, Object tag, int kind) {
        this.kind = kind;
        this.holder = dialogHolder;
        this.listener = favoriteSaveCallback;
        this.tag = tag;
    }

    @Override
    public final void onClick(View v) {
        DialogHolder h = this.holder;
        Function1 listener = this.listener;
        Object tag = this.tag;
        switch (this.kind) {
            case 0:
                {
                    PopupWindow popupWindow = (PopupWindow) h.value;
                    // The holder may be empty, in which case the callback still runs but nothing
                    // is dismissed.
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                    listener.invoke(((PickerOption) tag).key);
                    return;
                }
            // Any other kind expects listener to be an AccentThemeChangeAction and tag to be a String.
            default:
                {
                    PopupWindow popupWindow2 = (PopupWindow) h.value;
                    if (popupWindow2 != null) {
                        popupWindow2.dismiss();
                    }
                    ((AccentThemeChangeAction) listener).invoke((String) tag);
                    return;
                }
        }
    }
}
