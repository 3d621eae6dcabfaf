/*
 * Serves two kinds of click, chosen by the constructor that built the listener and recorded in
 * mode. Mode 0 opens a dropdown picker under a LinearLayout anchor, with one row per PickerOption,
 * the current row highlighted, and each row given a ClickHandler wired to onSelected. Mode 1
 * toggles one HistoryRecord's details inside its card. It swaps the expand button's icon and
 * description, then either appends a freshly built details column or animates the existing one
 * down to zero height and removes it. The generic fields target, data, extra and extra2 hold
 * different objects in each mode.
 */
package app.transfer;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.drasazo.android.MainActivity;

import com.adehehe.fling.R;
import kotlin.jvm.internal.Intrinsics;
import support.DialogHolder;

import java.io.Serializable;
import java.util.List;

public final class HistoryClickListener implements View.OnClickListener {

    /**
     * The picker constructor sets 0 and the history toggle sets 1. onClick treats any value other
     * than 0 as the toggle.
     */
    public final int mode;
    public final Object target;
    public final Object data;
    public final MainActivity activity;
    public final Serializable extra;
    public final Object extra2;

    /**
     * Picker form: target is the anchor whose width and screen position size and place the popup.
     * data is the option list, extra is the key of the current option, and extra2 is the Function1
     * given to each row's ClickHandler.
     */
    public HistoryClickListener(MainActivity activity, LinearLayout container, List options, String currentValue, kotlin.jvm.functions.Function1 onSelected) {
        this.mode = 0;
        this.activity = activity;
        this.target = container;
        this.data = options;
        this.extra = currentValue;
        this.extra2 = onSelected;
    }

    /**
     * Toggle form: data holds the expand button, extra the card layout, and extra2 the details
     * view while it is expanded. The holders are read at click time, so the button and card must
     * be stored before the first click, or onClick throws Kotlin's uninitialized-property
     * exception.
     */
    public HistoryClickListener(HistoryRecord pair, DialogHolder holder, MainActivity activity, DialogHolder cardHolder, DialogHolder detailHolder) {
        this.mode = 1;
        this.target = pair;
        this.data = holder;
        this.activity = activity;
        this.extra = cardHolder;
        this.extra2 = detailHolder;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                // The holder starts empty and receives the PopupWindow just before it is shown.
                // Every row's ClickHandler shares this one holder.
                DialogHolder dialogHolder = new DialogHolder(0);
                LinearLayout column = this.activity.createColumn();
                column.setPadding(this.activity.dpToPx(4), this.activity.dpToPx(4), this.activity.dpToPx(4), this.activity.dpToPx(4));
                Object currentValue = this.extra;
                Object onSelected = this.extra2;
                MainActivity activity = this.activity;
                List options = (List) this.data;
                for (PickerOption pickerOption : (List<PickerOption>) options) {
                    TextView textView = new TextView(activity);
                    textView.setText(pickerOption.title);
                    textView.setTextSize(13.0f);
                    // Gravity 16 is CENTER_VERTICAL, so each label sits in the middle of its row
                    // of at least 40 dp.
                    textView.setGravity(16);
                    textView.setPadding(activity.dpToPx(10), 0, activity.dpToPx(10), 0);
                    textView.setTextColor(activity.mapTextColor(-14666694));
                    // An exact key match against currentValue picks the highlighted row. A null
                    // currentValue highlights only an option whose key is also null.
                    textView.setBackground(Intrinsics.areEqual(pickerOption.key, (String) currentValue) ? activity.createRoundedBackground(activity.getAccentTintColor(), 4.0f, null) : null);
                    textView.setMinHeight(activity.dpToPx(40));
                    textView.setClickable(true);
                    textView.setFocusable(true);
                    // Pointer icon 1002 is the hand cursor shown when a mouse hovers over the row.
                    textView.setPointerIcon(PointerIcon.getSystemIcon(activity, 1002));
                    textView.setOnHoverListener(new HoverHandler(pickerOption, (String) currentValue, activity));
                    textView.setOnClickListener(new ClickHandler(dialogHolder, (kotlin.jvm.functions.Function1) onSelected, pickerOption, 0));
                    column.addView(textView, new LinearLayout.LayoutParams(-1, -2));
                }
                ScrollView scrollView = new ScrollView(this.activity);
                scrollView.setFillViewport(false);
                scrollView.setVerticalScrollBarEnabled(true);
                scrollView.setHorizontalScrollBarEnabled(false);
                // Over-scroll mode 1 shows the over-scroll effect only when the list is taller
                // than the popup.
                scrollView.setOverScrollMode(1);
                scrollView.setClipToOutline(true);
                scrollView.setBackground(this.activity.createRoundedBackground(-1, 6.0f, -2498079));
                scrollView.addView(column, new ViewGroup.LayoutParams(-1, -2));
                View decorView = this.activity.getWindow().getDecorView();
                Intrinsics.checkNotNullExpressionValue(decorView, "getDecorView(...)");
                int[] windowLocation = new int[2];
                decorView.getLocationOnScreen(windowLocation);
                int left = windowLocation[0];
                int top = windowLocation[1];
                Rect rect = new Rect(left, top, decorView.getWidth() + left, decorView.getHeight() + top);
                Rect visibleFrame = new Rect();
                decorView.getWindowVisibleDisplayFrame(visibleFrame);
                // The visible display frame narrows the window rectangle to what is actually on
                // screen. If the decor view has no size yet, the frame is used alone. If the frame
                // itself is empty, the window rectangle is kept unchanged.
                if (visibleFrame.width() > 0 && visibleFrame.height() > 0) {
                    if (rect.width() <= 0 || rect.height() <= 0) {
                        rect.set(visibleFrame);
                    } else {
                        rect.intersect(visibleFrame);
                    }
                }
                int margin = this.activity.dpToPx(12);
                // The usable width leaves a 12 dp margin on each side and never drops below 1 dp,
                // so the popup width stays positive even for a tiny or unmeasured window.
                int width = rect.width() - (margin * 2);
                int minWidth = this.activity.dpToPx(1);
                if (width < minWidth) {
                    width = minWidth;
                }
                int popupWidth = Math.min(((LinearLayout) this.target).getWidth(), width);
                int[] anchorLocation = new int[2];
                ((LinearLayout) this.target).getLocationOnScreen(anchorLocation);
                int minLeft = rect.left + margin;
                int maxRight = rect.right - margin;
                int anchorLeft = anchorLocation[0];
                // shift the popup so it stays inside the visible area
                int offsetX = anchorLeft < minLeft ? minLeft - anchorLeft : anchorLeft + popupWidth > maxRight ? (maxRight - anchorLeft) - popupWidth : 0;
                // Each row is at least 40 dp tall and the column has 4 dp of padding at top and
                // bottom. Three options therefore ask for 128 dp.
                int contentHeight = this.activity.dpToPx((options.size() * 40) + 8);
                final Object anchor = this.target;
                PopupWindow popupWindow = new PopupWindow((View) scrollView, popupWidth, -2, true);
                popupWindow.setBackgroundDrawable(new ColorDrawable(0));
                popupWindow.setElevation(this.activity.dpToPx(8));
                popupWindow.setOutsideTouchable(true);
                int maxAvailable = popupWindow.getMaxAvailableHeight((View) anchor, margin);
                int height = rect.height() - (margin * 2);
                int minHeight = this.activity.dpToPx(1);
                if (height < minHeight) {
                    height = minHeight;
                }
                // The cap is the smallest of three values: the space the popup reports, the
                // visible height minus both margins, and 360 dp. It is floored at 1 dp. For
                // example, 5 options want 208 dp and fit, while 12 options want 488 dp and scroll
                // inside the cap.
                int popupMaxHeight = Math.min(maxAvailable, Math.min(height, this.activity.dpToPx(360)));
                int minPopupHeight = this.activity.dpToPx(1);
                if (popupMaxHeight < minPopupHeight) {
                    popupMaxHeight = minPopupHeight;
                }
                popupWindow.setHeight(Math.min(contentHeight, popupMaxHeight));
                dialogHolder.value = popupWindow;
                // Gravity 8388611 is START, so the popup's start edge lines up with the anchor
                // before offsetX is added. It opens below the anchor, or above it when there is no
                // room below.
                popupWindow.showAsDropDown((View) anchor, offsetX, 0, 8388611);
                return;
            }
            default: {
                final HistoryRecord historyRecord = (HistoryRecord) this.target;
                // The flag flips first, so every step below reads the new state. True means this
                // click expands.
                historyRecord.expanded = !historyRecord.expanded;
                Object savedState = ((DialogHolder) this.data).value;
                if (savedState == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("expandButton");
                    throw null;
                }
                ((ImageButton) savedState).setImageResource(historyRecord.expanded ? R.drawable.ic_expand_less_24 : R.drawable.ic_expand_more_24);
                Object savedButton = ((DialogHolder) this.data).value;
                if (savedButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("expandButton");
                    throw null;
                }
                ((ImageButton) savedButton).setContentDescription(this.activity.getString(historyRecord.expanded ? R.string.collapse_history_details : R.string.expand_history_details));
                if (historyRecord.expanded) {
                    Object savedState2 = ((DialogHolder) this.extra).value;
                    if (savedState2 != null) {
                        LinearLayout card = (LinearLayout) savedState2;
                        // The delayed transition on the card animates the layout change caused by
                        // appending the details. It lasts 220 ms, the same length as the collapse
                        // animation.
                        TransitionSet transition = new AutoTransition();
                        transition.setDuration(220L);
                        TransitionManager.beginDelayedTransition(card, transition);
                        LinearLayout details = this.activity.createColumn();
                        details.addView(this.activity.createDivider());
                        // The details column is kept in extra2 so that a later collapse can find
                        // it and remove it from the card.
                        details.addView(this.activity.buildHistoryItem(historyRecord, true));
                        ((DialogHolder) this.extra2).value = details;
                        Object savedState3 = ((DialogHolder) this.extra).value;
                        if (savedState3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("card");
                            throw null;
                        }
                        ((LinearLayout) savedState3).addView(details);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("card");
                        throw null;
                    }
                } else {
                    View container = (View) ((DialogHolder) this.extra2).value;
                    if (container != null) {
                        Object savedState4 = ((DialogHolder) this.extra).value;
                        if (savedState4 != null) {
                            LinearLayout card2 = (LinearLayout) savedState4;
                            // The laid-out height is preferred. A value of 0 or less falls back to
                            // the measured height, and if that is also 0 or less, for example for
                            // a view that was never measured, the details are removed at once
                            // without animating.
                            int height2 = container.getHeight();
                            Integer num;
                            if (height2 <= 0) {
                                num = null;
                            } else {
                                num = Integer.valueOf(height2);
                            }
                            int targetHeight = num != null ? num.intValue() : container.getMeasuredHeight();
                            if (targetHeight <= 0) {
                                card2.removeView(container);
                            } else {
                                ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                                // The view's own LinearLayout params are reused when present, so
                                // HeightAnimator and CollapseAnimatorListener change the same
                                // object. Otherwise new match-parent params are created.
                                LinearLayout.LayoutParams params = layoutParams instanceof LinearLayout.LayoutParams ? (LinearLayout.LayoutParams) layoutParams : null;
                                if (params == null) {
                                    params = new LinearLayout.LayoutParams(-1, targetHeight);
                                }
                                params.height = targetHeight;
                                container.setLayoutParams(params);
                                // Animates from the full height down to 0 over 220 ms. At the end,
                                // CollapseAnimatorListener removes the view from the card.
                                ValueAnimator animator = ValueAnimator.ofInt(targetHeight, 0);
                                animator.setDuration(220L);
                                animator.addUpdateListener(new HeightAnimator(params, container, targetHeight));
                                animator.addListener(new CollapseAnimatorListener(card2, container, params));
                                animator.start();
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("card");
                            throw null;
                        }
                    }
                    ((DialogHolder) this.extra2).value = null;
                }
                return;
            }
        }
    }
}
