/*
 * Robolectric tests of the favourites list and the identity code, run through the activity against
 * the inherited identity server field, which listens on port 8443. They rely on the AppHarness
 * helpers (launch, restart, click, waitFor, prefs, string, showsText). Most tests first wait in
 * waitOnline until the app stores remote_receive_online as true. addFavorite then chains the add
 * button, the code dialog and the name dialog. enter always targets ShadowDialog's latest dialog,
 * so each call acts on whichever dialog was shown last. Preferences carry state between the app
 * and the assertions, and across restart.
 */
package cn.drasazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.service.chooser.ChooserTarget;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.adehehe.fling.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.transfer.ActionRunnable;
import app.transfer.FavoriteDevice;
import app.transfer.LanDiscoverySettingChangeAction;
import identity.IdentityServer;

/** Favourites by identity code, the identity code of the Receive tab, the identity server. */
public class FavoritesTest extends AppHarness {

    /**
     * Polls for up to 15000 ms, then returns the stored code, or the empty string when no code was
     * stored.
     */
    private String waitOnline() {
        waitFor("identity online", () -> prefs().getBoolean("remote_receive_online", false), 15000);
        return prefs().getString("remote_receive_code", "");
    }

    /**
     * Depth-first, children in index order, so the first EditText in the tree wins. It returns
     * null when there is none, and enter would then fail with a NullPointerException on setText.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into the latest dialog's input and presses its OK. */
    private Dialog enter(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The text must be set before confirm is clicked, because the dialog's confirm handler
        // reads the input when it runs.
        editText(dialog.getWindow().getDecorView()).setText(text);
        click(dialog.getWindow().getDecorView(), string(R.string.confirm));
        return dialog;
    }

    /**
     * Returns false when no dialog has been shown yet or the latest one is dismissed, so it can be
     * polled safely while a new dialog is still on its way.
     */
    private boolean latestDialogShows(int titleRes) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                && !viewsWithText(dialog.getWindow().getDecorView(), string(titleRes)).isEmpty();
    }

    private void addFavorite(String code, String name) {
        click(string(R.string.send_add_favorite));
        enter(code);
        // The name dialog only follows once the entered code has been accepted, and that can take
        // time, so the test waits up to 10000 ms instead of asserting at once.
        waitFor("name dialog", () -> latestDialogShows(R.string.favorite_name_title), 10000);
        enter(name);
        assertEquals(string(R.string.favorite_device_added), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void identityCodeFailsIsRetriedThenShownAndCopied() throws Exception {
        // Stopping the server before launch makes the first identity request fail. The finally
        // block starts it again even when the wait times out, so later steps and tests still have
        // a server.
        identity.stop();
        try {
            launch();
            waitFor("failed identity", () -> activity.identityButton.getText().toString()
                    .equals(string(R.string.identity_code_failed)), 15000);
        } finally {
            identity = IdentityServer.start(8443);
        }
        // Clicking the button while it shows the failed state is expected to retry the request.
        // The click after the code is shown copies the code instead.
        activity.identityButton.performClick();
        waitFor("identity online", () -> prefs().getBoolean("remote_receive_online", false), 15000);
        String code = prefs().getString("remote_receive_code", "");
        // With a code such as ABCDEFGHJK, the expected label is the my_identity_code string
        // followed by ": ABCDEFGHJK".
        waitFor("code shown", () -> activity.identityButton.getText().toString()
                .equals(string(R.string.my_identity_code) + ": " + code), 5000);
        activity.identityButton.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(string(R.string.identity_code_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favoriteAddedOnlineSurvivesRestartThenOffline() throws Exception {
        launch();
        String code = waitOnline();
        addFavorite(code, "Desk");
        assertTrue(activity.favoriteDevices.get(0).online);
        assertTrue(showsText(string(R.string.send_favorite_online) + " \u00b7 " + code));

        restart();
        waitFor("online after restart", () -> activity.favoriteDevices.size() == 1
                && activity.favoriteDevices.get(0).online, 10000);
        assertTrue(showsText("Desk"));
        // After the restart, the direct-share service is expected to offer the stored favourite,
        // titled "Desk".
        List<ChooserTarget> targets = Robolectric.buildService(DirectShareTargetService.class).create().get()
                .onGetChooserTargets(null, null);
        assertEquals("Desk", targets.get(0).getTitle().toString());

        // Passing false turns LAN discovery off, which should take this identity offline at the
        // server. While fetchIdentity throws, the check counts as not offline yet and keeps
        // polling.
        new LanDiscoverySettingChangeAction(activity).invoke(false);
        waitFor("offline at the server", () -> {
            try {
                return !MainActivity.fetchIdentity(code).online;
            } catch (Exception e) {
                return false;
            }
        }, 10000);
        click(string(R.string.send_tab_favorites));
        waitFor("offline shown", () -> showsText(string(R.string.send_favorite_offline) + " \u00b7 " + code), 10000);
        click("Desk");
        // Invoked with 9 after the offline favourite is selected; the outcome the test expects is
        // the favorite_offline toast.
        new ActionRunnable(9, activity).invoke();
        assertEquals(string(R.string.favorite_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favoriteSelectedRenamedAndDeleted() {
        launch();
        addFavorite(waitOnline(), "Desk");
        FavoriteDevice device = activity.favoriteDevices.get(0);
        click(string(R.string.send_rename_favorite));
        assertTrue(latestDialogShows(R.string.rename_favorite_title));
        // A name of one space is refused with favorite_name_invalid. The next enter goes to
        // getLatestDialog again, with no new dialog opened in between.
        enter(" ");
        assertEquals(string(R.string.favorite_name_invalid), ShadowToast.getTextOfLatestToast());
        enter("Office");
        assertEquals(string(R.string.favorite_name_updated), ShadowToast.getTextOfLatestToast());
        // The favourites are stored as JSON under favorite_devices_v1, so the new name appears
        // there quoted.
        assertTrue(prefs().getString("favorite_devices_v1", "").contains("\"Office\""));
        click("Office");
        // Clicking the favourite selects it, and the selection is expected to copy its endpointId
        // into deviceName.
        assertEquals(device.endpointId, activity.deviceName);
        click(string(R.string.delete_favorite_device));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(100);
        assertTrue(activity.favoriteDevices.isEmpty());
        assertTrue(showsText(string(R.string.send_no_favorites)));
        // Deleting the last favourite rewrites the direct-share targets as an empty JSON array.
        assertEquals("[]", prefs().getString("direct_share_targets_v1", ""));
    }

    @Test
    public void invalidAndUnknownCodesAreRefused() {
        launch();
        click(string(R.string.send_add_favorite));
        // "abcdefghi1" is refused at once with invalid_favorite_code, with no wait. "ABCDEFGHJK"
        // is not refused that way, but ends in favorite_verification_failed after a round trip, so
        // it needs waitFor.
        enter("abcdefghi1");
        assertEquals(string(R.string.invalid_favorite_code), ShadowToast.getTextOfLatestToast());
        click(string(R.string.send_add_favorite));
        enter("ABCDEFGHJK");
        waitFor("verification failed", () -> string(R.string.favorite_verification_failed)
                .equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(activity.favoriteDevices.isEmpty());
    }

    @Test
    public void codeOfAnotherMachineResetsTheIdentity() throws Exception {
        // Registers the code MMMMMMMMMM straight at the identity server under the machine hash
        // "other-machine" and keeps the token it returns.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://transfer.example:8443/identity").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("{\"code\":\"MMMMMMMMMM\",\"machineIdHash\":\"other-machine\"}".getBytes(StandardCharsets.UTF_8));
        }
        String token = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("token");
        // ANDROID_ID is set to a different value, and the code and token are stored with commit so
        // they are on disk before launch. The app should then detect the mismatch, replace the
        // code and go offline.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "this-machine");
        prefs().edit().putString("remote_receive_code", "MMMMMMMMMM").putString("remote_receive_token", token).commit();
        launch();
        waitFor("reset message", () -> string(R.string.identity_machine_mismatch_reset)
                .equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertFalse("MMMMMMMMMM".equals(prefs().getString("remote_receive_code", "")));
        assertFalse(prefs().getBoolean("remote_receive_online", true));
    }
}
