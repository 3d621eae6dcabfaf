/*
 * Robolectric tests that drive MainActivity through its nav tabs, settings rows, popups and
 * dialogs. Each test checks both what the screen shows and what lands in the shared preferences or
 * in started intents. Each test starts the screen through the inherited harness and acts mostly by
 * clicking text. It then asserts on the activity's own fields (currentTab, tabViews, tabButtons,
 * rootView). Theme, accent and language changes replace the activity, so `activity` must be
 * re-read from the controller after each of them before anything else is asserted. Persistence is
 * then proved by restarting and checking that the stored value was applied again. The private
 * helpers at the end send a synthetic back press and mouse hover, find views by content
 * description, and gather the transfer log text.
 */
package cn.drasazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Switch;

import app.transfer.Tab;
import app.transfer.TransferRun;

import com.adehehe.fling.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The main screen, its tabs, its settings, the about dialog and announcements. */
public class MainScreenTest extends AppHarness {

    @Test
    public void startsOnSendAndMovesBetweenTabsAndBack() {
        launch();
        // The screen opens on the send tab before any click.
        assertEquals(Tab.SEND, activity.currentTab);
        for (String tab : new String[]{"Send", "Receive", "History", "Settings"}) {
            assertTrue("nav shows " + tab, showsText(tab));
        }
        click("History");
        assertEquals(Tab.HISTORY, activity.currentTab);
        assertTrue(activity.tabViews.get(Tab.HISTORY).isShown());
        click("Receive");
        // TASKS has no nav button of its own: it is reached by clicking the tasks entry inside the
        // receive tab's view, which is why the click is scoped to that view.
        click(activity.tabViews.get(Tab.RECEIVE), string(R.string.tab_tasks));
        assertEquals(Tab.TASKS, activity.currentTab);
        assertTrue(activity.tabViews.get(Tab.TASKS).isShown());
        assertTrue("Receive stays marked while on TASKS", activity.tabButtons.get(Tab.RECEIVE).isSelected());
        // Back from TASKS returns to RECEIVE without finishing the activity, unlike back from any
        // other tab, which is checked next.
        pressBack();
        assertEquals(Tab.RECEIVE, activity.currentTab);
        assertFalse(activity.isFinishing());
        click("History");
        pressBack();
        assertTrue("back from a tab other than TASKS finishes", activity.isFinishing());
    }

    @Test
    public void themeAndAccentRedrawTheScreenAndSurviveRestart() {
        launch();
        click("Settings");
        // Both values are taken before any change so the dark theme and the new accent can be
        // shown to differ from them.
        int lightBackground = background();
        int teal = ((GradientDrawable) activity.tabButtons.get(Tab.SETTINGS).getBackground()).getColor().getDefaultColor();
        MainActivity before = activity;
        click(string(R.string.settings_theme));
        // An option row keeps its hover highlight while the pointer moves over it.
        View dark = viewsWithText(shadowOf(app()).getLatestPopupWindow().getContentView(), "Dark").get(0);
        hover(dark);
        assertNotNull(dark.getBackground());
        // Choosing an option closes the popup and recreates the screen, so the old instance is
        // kept in `before` only to prove it was replaced.
        clickInPopup("Dark");
        activity = controller.get();
        assertNotSame("theme recreates the screen", before, activity);
        assertEquals("dark", prefs().getString("theme", null));
        assertEquals("comes back to the tab it left", Tab.SETTINGS, activity.currentTab);
        // A luminance under 0.3 counts as dark here; the second check guards against a light theme
        // that also happens to pass the threshold.
        assertTrue("dark background", MainActivity.luminance(background()) < 0.3f && lightBackground != background());

        before = activity;
        click(string(R.string.settings_accent));
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        View blueSwatch = described(popup.getContentView(), "Blue");
        hover(blueSwatch);
        // The swatch's first child is its badge, whose GradientDrawable stroke width must stay
        // above zero while the pointer hovers.
        assertTrue("the hovered badge stays marked", shadowOf((GradientDrawable) ((ViewGroup) blueSwatch).getChildAt(0).getBackground()).getStrokeWidth() > 0);
        // Swatches carry their name only as a content description, so the view is clicked directly
        // instead of through a click by text.
        blueSwatch.performClick();
        pump(100);
        activity = controller.get();
        assertNotSame("accent recreates the screen", before, activity);
        assertEquals("blue", prefs().getString("accent_theme", null));
        // The accent row shows the chosen value followed by two spaces and a small down-pointing
        // triangle.
        assertTrue(showsText("Blue  \u25BE"));
        int blue = ((GradientDrawable) activity.tabButtons.get(Tab.SETTINGS).getBackground()).getColor().getDefaultColor();
        assertTrue("the nav tint follows the accent", blue != teal);

        restart();
        // The tab is selected directly after the restart, so nothing here changes the theme or
        // accent; the checks therefore prove that both stored values were reapplied.
        activity.selectTab(Tab.SETTINGS);
        assertTrue(MainActivity.luminance(background()) < 0.3f);
        assertEquals(blue, ((GradientDrawable) activity.tabButtons.get(Tab.SETTINGS).getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void languageSwitchShowsChineseAndSurvivesRestart() {
        launch();
        click("Settings");
        click(string(R.string.settings_language));
        // The language option is labelled in its own language, so it is looked up by its Chinese
        // text.
        clickInPopup("简体中文");
        activity = controller.get();
        assertEquals("zh-CN", prefs().getString("app_language", null));
        assertTrue("nav in Chinese", showsText("发送") && showsText("设置"));
        assertTrue("settings page in Chinese", showsText("主题"));
        restart();
        assertTrue(showsText("发送"));
        // The English label must be gone as well, not just joined by the Chinese one.
        assertFalse(showsText("Send"));
    }

    @Test
    public void receiveFolderIsStoredAndGivenToTheLanReceiver() {
        launch();
        click("Settings");
        click(string(R.string.settings_receive_folder));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // 1005 is the request code the settings screen uses for the receive folder picker; the
        // export picker below uses 1007.
        assertEquals(1005, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // The folder is created in the shared storage first so that the tree URI handed back names
        // a folder that exists.
        new File(storage, "Inbox").mkdirs();
        Uri tree = tree("Inbox");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), prefs().getString("receive_tree_uri", null));
        // Peeking leaves the intent queued, so the service can still be started from it during the
        // wait below.
        Intent next = shadowOf(app()).peekNextStartedService();
        assertNotNull("the receiver is started again with the folder", next);
        assertEquals("cn.drasazo.android.START_LAN_RECEIVE", next.getAction());
        assertEquals(tree.toString(), next.getStringExtra("output_tree_uri"));
        // The row shows the tree's document id, here storage volume "primary" and folder "Inbox",
        // followed by the same triangle.
        assertTrue("settings shows the folder", showsText("primary:Inbox  \u25BE"));
        waitFor("the LAN receiver running with the folder", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the service restarts it after a delay
            // Task 0 is the LAN receiver's run: the wait ends only when that run exists, is not
            // stopping and carries the new folder URI.
            TransferRun run = service.get().runs.get(0L);
            return run != null && !run.stopping.get() && tree.toString().equals(run.intent.getStringExtra("output_tree_uri"));
        }, 5000);
        Intent first = service.get().lanReceiveIntent;
        restart();
        Intent again = service.get().lanReceiveIntent;
        // The restart must build a new intent that still carries the folder, which proves the URI
        // is read back from the preferences.
        assertNotSame(first, again);
        assertEquals(tree.toString(), again.getStringExtra("output_tree_uri"));
    }

    @Test
    public void diagnosticLoggingWritesTransferLogsThatExportCopiesOut() throws Exception {
        launch();
        // Task 0 must be active in the engine before the test goes on.
        waitFor("LAN receiver running", () -> NativeBridge.nativeIsActive(0L), 5000);
        click("Settings");
        String version = string(R.string.about_version, activity.getAppVersionName());
        // Seven taps on the version row leave the advanced settings hidden, and the eighth both
        // reveals them and shows a toast.
        for (int i = 0; i < 7; i++) {
            click(version);
        }
        assertFalse("locked before the eighth tap", showsText(string(R.string.settings_diagnostic_logs)));
        click(version);
        assertEquals(string(R.string.advanced_settings_unlocked), ShadowToast.getTextOfLatestToast());
        // setChecked fires the switch's listener, so the preference is written without a click.
        settingsSwitch(R.string.settings_diagnostic_logs).setChecked(true);
        assertTrue(prefs().getBoolean("transfer_diagnostic_logs_enabled", false));
        // A fresh start of the LAN receiver: its engine events go to the transfer log.
        settingsSwitch(R.string.settings_lan_discovery).setChecked(false);
        // The run is removed from the service's map before discovery is switched back on; the new
        // start is what writes its events to the log.
        waitFor("LAN receiver gone", () -> !service.get().runs.containsKey(0L), 5000);
        settingsSwitch(R.string.settings_lan_discovery).setChecked(true);
        // The wait is for the log line of task 0's ticket event, the first event the LAN receiver
        // emits.
        waitFor("a receiver event in the log", () -> logText().contains("[0] ticket: "), 8000);
        assertTrue(logText().contains("Transfer logging enabled"));

        click(string(R.string.settings_export_logs));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // 1007 is the export picker's request code.
        assertEquals(1007, pick.requestCode);
        File out = new File(storage, "Exported");
        out.mkdirs();
        Uri tree = tree("Exported");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
        // Export runs off the main thread; its completion toast is the signal that the copy
        // exists.
        waitFor("export done", () -> string(R.string.text_098).equals(ShadowToast.getTextOfLatestToast()), 5000);
        File log = activity.listLogFiles().get(0);
        // The copy is found under the same file name in the chosen folder, and its first 40
        // characters must match those of the original.
        assertEquals(Files.readString(log.toPath()).substring(0, 40),
                Files.readString(new File(out, log.getName()).toPath()).substring(0, 40));
    }

    @Test
    public void aboutDialogOpensWithVersionAndWebsite() {
        launch();
        click("Settings");
        click(string(R.string.settings_about));
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        View content = about.getWindow().getDecorView();
        assertFalse(viewsWithText(content, string(R.string.about_version, activity.getAppVersionName())).isEmpty());
        // The website entry is clicked inside the dialog's own view tree, and it must start a VIEW
        // intent for the URL string resource.
        click(content, string(R.string.about_website));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(string(R.string.about_website_url), view.getDataString());
    }

    @Test
    public void announcementShowsFromLaunchIntentAndBroadcast() {
        Intent open = new Intent(app(), MainActivity.class)
                .putExtra("announcement_json", "{\"id\":\"a1\",\"title\":\"Maintenance\",\"content\":\"Tonight at ten\"}");
        // The screen is built here rather than through launch() because the announcement has to
        // ride on the starting intent.
        controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        activity = controller.get();
        pump(200);
        Dialog first = ShadowAlertDialog.getLatestDialog();
        assertTrue(first.isShowing());
        assertFalse(viewsWithText(first.getWindow().getDecorView(), "Tonight at ten").isEmpty());
        // Confirming dismisses the dialog.
        click(first.getWindow().getDecorView(), string(R.string.confirm));
        assertFalse(first.isShowing());

        // The broadcast is limited to the app's own package and carries an announcement whose
        // content is empty.
        app().sendBroadcast(new Intent("cn.drasazo.android.TRANSFER_UPDATE").setPackage(app().getPackageName())
                .putExtra("announcement_json", "{\"id\":\"a2\",\"title\":\"New version\",\"content\":\"\"}"));
        pump(100);
        Dialog second = ShadowAlertDialog.getLatestDialog();
        // A second announcement opens a new dialog instead of reusing the first one.
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        View shown = second.getWindow().getDecorView();
        assertFalse(viewsWithText(shown, "New version").isEmpty());
        // The default body must be present, which proves the empty content was replaced rather
        // than shown as blank.
        assertFalse("empty content gets the default body",
                viewsWithText(shown, string(R.string.announcement_notification_body)).isEmpty());
    }

    // ---- helpers ----

    private int background() {
        // The cast fails with a ClassCastException if the root background is not a plain color.
        return ((ColorDrawable) activity.rootView.getBackground()).getColor();
    }

    private void pressBack() {
        // Activity's default key handling acts on the key-up of a back press whose key-down it
        // saw, so both events are sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        pump(100);
    }

    /** The pointer enters the view and moves within it. */
    private static void hover(View view) {
        // HOVER_ENTER alone would only enter the view; the following HOVER_MOVE checks that the
        // highlight survives pointer movement.
        for (int action : new int[]{MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_MOVE}) {
            MotionEvent event = MotionEvent.obtain(0L, 0L, action, 1f, 1f, 0);
            // dispatchGenericMotionEvent only routes hover actions to hover handling for events
            // from a pointer source, so the mouse source is required.
            event.setSource(InputDevice.SOURCE_MOUSE);
            view.dispatchGenericMotionEvent(event);
        }
    }

    private void clickInPopup(String text) {
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        // The popup must be open before the choice and closed after it.
        assertTrue(popup.isShowing());
        click(popup.getContentView(), text);
        assertFalse(popup.isShowing());
    }

    private Switch settingsSwitch(int titleRes) {
        // Settings switches are matched by a content description equal to their title; the cast
        // throws if the match is not a Switch.
        return (Switch) described(activity.tabViews.get(Tab.SETTINGS), string(titleRes));
    }

    /**
     * Depth-first search that tries children before the view itself, so the deepest match in
     * document order wins; returns null when nothing matches.
     */
    private static View described(View view, String description) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = described(((ViewGroup) view).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        // String.valueOf turns a missing description into "null", so a null description never
        // matches a real title.
        return description.contentEquals(String.valueOf(view.getContentDescription())) ? view : null;
    }

    private String logText() {
        StringBuilder all = new StringBuilder();
        // The text of all log files is concatenated; a file that cannot be read is skipped, so the
        // result can be partial and is empty when there are no logs.
        for (File file : activity.listLogFiles()) {
            try {
                all.append(Files.readString(file.toPath()));
            } catch (Exception ignored) {
            }
        }
        return all.toString();
    }
}
