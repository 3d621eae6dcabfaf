/*
 * Handles two kinds of click, chosen by mode. In mode 0 the listener confirms a typed code: when
 * the color button is enabled, it normalizes the edit text and, if the length fits, passes the
 * text to a callback and closes a held suggestions dialog. Any other mode builds a scrollable
 * column of accent-color swatches from a list of accent names. It shows that column as a focusable
 * dropdown popup under an anchor layout, sized to the list and clipped to the space available.
 */
package app.transfer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.drasazo.android.MainActivity;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import support.DialogHolder;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class CodeOrAccentClickListener implements View.OnClickListener {
    /**
     * 0 selects code confirmation and any other value selects the accent picker.
     */
    public final int mode;
    public final KeyEvent.Callback target; // Activity or colorButton
    public final View view;
    /**
     * Holds the code callback in mode 0 and the list of accent names otherwise.
     */
    public final Object data;
    /**
     * Holds the DialogHolder of the suggestions dialog in mode 0 and the accent change action
     * given to each swatch otherwise.
     */
    public final Object extra;

    public CodeOrAccentClickListener(KeyEvent.Callback target, View view, Object obj, Object obj2, int i) {
        this.mode = i;
        this.target = target;
        this.view = view;
        this.data = obj;
        this.extra = obj2;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                TextView colorButton = (TextView) this.target;
                // A disabled button ignores the click entirely.
                if (colorButton.isEnabled()) {
                    View editText = this.view;
                    CharSequence text = ((EditText) editText).getText();
                    String trimmedText = StringsKt.trim(text.toString()).toString();
                    // Locale.ROOT makes the uppercasing independent of the device language, so a
                    // letter such as i maps the same way everywhere.
                    Locale uppercaseLocale = Locale.ROOT;
                    Intrinsics.checkNotNullExpressionValue(uppercaseLocale, "ROOT");
                    String finalText = trimmedText.toUpperCase(uppercaseLocale);
                    Intrinsics.checkNotNullExpressionValue(finalText, "toUpperCase(...)");
                    // Only 6 to 8 characters pass. For example, " ab12cd " becomes "AB12CD" (6
                    // characters) and is accepted, while a 9-character code is silently ignored.
                    if (finalText.length() >= 6 && finalText.length() < 9) {
                        ((Function1) this.data).invoke(finalText);
                        Dialog suggestionsDialog = (AlertDialog) ((DialogHolder) this.extra).value;
                        // The callback has already run even when no suggestions dialog is held.
                        if (suggestionsDialog == null) {
                            return;
                        }
                        suggestionsDialog.dismiss();
                        return;
                    }
                    return;
                }
                return;
            default:
                // Every swatch handler receives this holder while it is still empty; the popup is
                // stored in it only after it is built, just before it is shown.
                DialogHolder holder = new DialogHolder(0);
                MainActivity activity = (MainActivity) this.target;
                LinearLayout col = activity.createColumn();
                col.setGravity(17);
                col.setPadding(activity.dpToPx(5), activity.dpToPx(5), activity.dpToPx(5), activity.dpToPx(5));
                List accentColors = (List) this.data;
                Iterator it = accentColors.iterator();
                while (it.hasNext()) {
                    String str = (String) it.next();
                    FrameLayout frame = new FrameLayout(activity);
                    frame.setContentDescription(activity.getString(MainActivity.accentLabelRes(str)));
                    frame.setClickable(true);
                    frame.setFocusable(true);
                    View swatch = new View(activity);
                    // The swatch that matches the current accent theme is drawn in its selected
                    // style.
                    swatch.setBackground(activity.createBadgeBackground(str, str.equals(activity.getAccentTheme())));
                    // Each swatch is match-parent wide, 22dp tall and centered inside a 34dp row.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, activity.dpToPx(22), 17);
                    params.leftMargin = activity.dpToPx(4);
                    params.rightMargin = activity.dpToPx(4);
                    frame.addView(swatch, params);
                    frame.setOnClickListener(new ClickHandler(holder, (AccentThemeChangeAction) this.extra, str, 1));
                    frame.setPointerIcon(PointerIcon.getSystemIcon(activity, 1002)); // TYPE_HAND
                    frame.setOnHoverListener(new HoverListener(2, activity, str));
                    col.addView(frame, new LinearLayout.LayoutParams(-1, activity.dpToPx(34)));
                }
                ScrollView scroll = new ScrollView(activity);
                scroll.setFillViewport(true);
                scroll.setVerticalScrollBarEnabled(true);
                scroll.setOverScrollMode(1);
                scroll.setBackground(activity.createRoundedBackground(activity.mapBackgroundColor(-1), 8.0f, -2498079));
                scroll.addView(col, new ViewGroup.LayoutParams(-1, -2));
                // The height is 5dp of padding on each side plus 34dp per row, so five accents
                // give 10 + 170 = 180dp.
                int height = activity.dpToPx(10 + accentColors.size() * 34);
                View anchor = (LinearLayout) this.view;
                PopupWindow popup = new PopupWindow(scroll, anchor.getWidth(), height, true);
                // A transparent window background lets the rounded scroll background show through.
                popup.setBackgroundDrawable(new ColorDrawable(0));
                popup.setElevation(activity.dpToPx(8));
                popup.setOutsideTouchable(true);
                int available = popup.getMaxAvailableHeight(anchor) - activity.dpToPx(12);
                // The height is clamped to the space below the anchor minus a 12dp margin, but
                // never below 1dp; with 180dp wanted and 120dp usable, the popup is 120dp tall.
                popup.setHeight(Math.min(height, available < activity.dpToPx(1) ? activity.dpToPx(1) : available));
                holder.value = popup;
                // 8388611 is Gravity.START.
                popup.showAsDropDown(anchor, 0, 0, 8388611);
                return;
        }
    }
}
