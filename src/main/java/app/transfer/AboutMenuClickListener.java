/*
 * Handles clicks for the about screen and nearby menu items, with the mode passed at construction
 * choosing the behavior. Mode 0 opens the tasks dialog, mode 1 opens the about website with a view
 * intent, and mode 2 counts rapid taps and unlocks advanced settings on the eighth. Any other mode
 * builds and shows the about dialog. The tap counter and its start time live on the MainActivity
 * instance (columnCount and elapsedMillis), so all listeners for the same activity share one
 * count.
 */
package app.transfer;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.PointerIcon;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drasazo.android.MainActivity;

import com.adehehe.fling.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class AboutMenuClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any value other than 0, 1 or 2 shows the about dialog.
     */
    public final int mode;
    public final MainActivity activity;

    public AboutMenuClickListener(int i, MainActivity mainActivity) {
        this.mode = i;
        this.activity = mainActivity;
    }

    /**
     * Always builds a mode 1 (open website) listener; the TextView argument is not stored.
     */
    public AboutMenuClickListener(TextView textView, MainActivity mainActivity) {
        this.mode = 1;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View it) {
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0:
                mainActivity.showTasksDialog();
                return;
            case 1:
                // Any failure, such as no activity being able to handle the view intent, is
                // swallowed and the click does nothing.
                try {
                    Uri parse = Uri.parse(mainActivity.getString(R.string.about_website_url));
                    mainActivity.startActivity(new Intent("android.intent.action.VIEW", parse));
                    return;
                } catch (Throwable unused) {
                    return;
                }
            case 2:
                // Once the flag is set, further taps return here without touching the counter.
                if (mainActivity.getPrefs().getBoolean("advanced_settings_unlocked", false)) {
                    return;
                }
                // The start time is reset only when the count is zero or more than 2000 ms have
                // passed since the last reset, so all eight taps must land within two seconds of
                // the first. Example: taps every 250 ms reach eight at 1750 ms, but taps every 300
                // ms put the eighth at 2100 ms, which restarts the count at 1.
                long elapsedRealtime = SystemClock.elapsedRealtime();
                if (mainActivity.columnCount == 0 || elapsedRealtime - mainActivity.elapsedMillis > 2000) {
                    mainActivity.columnCount = 0;
                    mainActivity.elapsedMillis = elapsedRealtime;
                }
                mainActivity.columnCount++;
                if (mainActivity.columnCount >= 8) {
                    mainActivity.getPrefs().edit().putBoolean("advanced_settings_unlocked", true).apply();
                    mainActivity.columnCount = 0;
                    // The settings page is rebuilt only after the flag has been stored. If
                    // settings is the visible tab, it is reselected so the rebuilt page replaces
                    // the one on screen.
                    Map map = mainActivity.tabViews;
                    Tab tab = Tab.SETTINGS;
                    map.put(tab, mainActivity.createSettingsPage());
                    if (mainActivity.currentTab == tab) {
                        mainActivity.selectTab(tab);
                    }
                    TextUtils2.showStringResource(R.string.advanced_settings_unlocked, mainActivity, "getString(...)");
                    return;
                }
                return;
            default:
                mainActivity.getClass();
                Dialog dialog = new Dialog(mainActivity);
                LinearLayout aboutLayout = new LinearLayout(mainActivity);
                aboutLayout.setOrientation(1);
                aboutLayout.setGravity(1);
                aboutLayout.setPadding(mainActivity.dpToPx(24), mainActivity.dpToPx(26), mainActivity.dpToPx(24), mainActivity.dpToPx(24));
                aboutLayout.setBackground(mainActivity.createRoundedBackground(mainActivity.mapBackgroundColor(-1), 20.0f, -2038042));
                ImageView imageView = new ImageView(mainActivity);
                imageView.setImageResource(R.drawable.ic_drasazo_mark);
                imageView.setContentDescription(mainActivity.getString(R.string.about_app_name));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                aboutLayout.addView(imageView, new LinearLayout.LayoutParams(mainActivity.dpToPx(64), mainActivity.dpToPx(64)));
                aboutLayout.addView(mainActivity.createSpacer(12));
                String string = mainActivity.getString(R.string.about_app_name);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                aboutLayout.addView(mainActivity.createLabel(string, 24.0f, mainActivity.getThemeColor(), true));
                aboutLayout.addView(mainActivity.createSpacer(3));
                String string2 = mainActivity.getString(R.string.about_version, mainActivity.getAppVersionName());
                Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                aboutLayout.addView(mainActivity.createLabel(string2, 13.0f, -12561318, false));
                aboutLayout.addView(mainActivity.createSpacer(3));
                String string3 = mainActivity.getString(R.string.about_tagline);
                Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
                aboutLayout.addView(mainActivity.createLabel(string3, 12.0f, -9338746, false));
                aboutLayout.addView(mainActivity.createSpacer(18));
                View divider = new View(mainActivity);
                divider.setBackgroundColor(mainActivity.mapBackgroundColor(-1709333));
                // A width of -1 is MATCH_PARENT, so the divider spans the card at one dp tall.
                aboutLayout.addView(divider, new LinearLayout.LayoutParams(-1, mainActivity.dpToPx(1)));
                aboutLayout.addView(mainActivity.createSpacer(12));
                TextView websiteView = new TextView(mainActivity);
                websiteView.setText(mainActivity.getString(R.string.about_website));
                websiteView.setTextSize(13.0f);
                websiteView.setGravity(17);
                websiteView.setTextColor(mainActivity.mapTextColor(mainActivity.getThemeColor()));
                websiteView.setPadding(mainActivity.dpToPx(8), mainActivity.dpToPx(7), mainActivity.dpToPx(8), mainActivity.dpToPx(7));
                websiteView.setContentDescription(websiteView.getText());
                websiteView.setClickable(true);
                websiteView.setFocusable(true);
                websiteView.setBackground(mainActivity.createRippleBackground(0, 8.0f, null));
                // Taps on this row go through the mode 1 branch above; pointer icon 1002 is the
                // system hand cursor.
                websiteView.setOnClickListener(new AboutMenuClickListener(websiteView, mainActivity));
                websiteView.setPointerIcon(PointerIcon.getSystemIcon(mainActivity, 1002));
                aboutLayout.addView(websiteView, new LinearLayout.LayoutParams(-1, -2));
                aboutLayout.addView(mainActivity.createSpacer(5));
                String string4 = mainActivity.getString(R.string.about_copyright);
                Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
                TextView createLabel = mainActivity.createLabel(string4, 11.0f, -7892073, false);
                createLabel.setGravity(17);
                aboutLayout.addView(createLabel);
                dialog.setContentView(aboutLayout);
                // Tapping outside the card closes the dialog.
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                // The window is given a transparent background so only the card's rounded
                // background is drawn, and the screen behind it is dimmed to 35%.
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(0));
                    window.setDimAmount(0.35f);
                    // The width is the screen width minus 40 dp, raised to at least 260 dp and
                    // capped at 380 dp; the height wraps content. Example: if dpToPx gives 110,
                    // 715 and 1045 for 40, 260 and 380, a 1080 px screen yields 970, and a 700 px
                    // screen yields 590, which is raised to 715.
                    int i = mainActivity.getResources().getDisplayMetrics().widthPixels - mainActivity.dpToPx(40);
                    int maxWidth = mainActivity.dpToPx(380);
                    int minWidth = mainActivity.dpToPx(260);
                    window.setLayout(Math.min(maxWidth, i < minWidth ? minWidth : i), -2);
                    return;
                }
                return;
        }
    }
}
