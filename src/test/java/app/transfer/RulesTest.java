/*
 * Robolectric tests on the shared harness check four behaviours. Received files saved into a
 * Downloads folder get unique names. A retry fails for an unknown identity code and sends nothing
 * to a changed endpoint. The favourite and pairing-code dialogs close from their own buttons. The
 * service ignores an invalid replacement identity code while its diagnostic log keeps no secret.
 * Each test works through the harness's activity, service, preferences and storage; the helpers
 * below walk dialog views, drive the engine task by reflection and join the log files into one
 * text.
 */
package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import cn.drasazo.android.AppHarness;
import cn.drasazo.android.NativeBridge;
import cn.drasazo.android.TransferService;

import com.adehehe.fling.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The rules the jobs rest on and the service's own rules. */
public class RulesTest extends AppHarness {

    // ---- Saving into Downloads sees the names already there ----

    @Test
    public void nextSaveOfAnExistingNameInDownloadsGetsAUniqueName() throws Exception {
        // save writes x.txt into this folder on each call with new text, so the second call brings
        // the same name to Downloads a second time.
        File received = tmp.newFolder("received");
        assertEquals("x.txt", save(received, "first").get("x.txt").displayName);
        // The second copy of x.txt finds the first and gets "(1)" before the extension; the map is
        // keyed by the source name, so both lookups use x.txt.
        assertEquals("x(1).txt", save(received, "second").get("x.txt").displayName);
        File folder = new File(storage, "Download/DrasaZo/Received");
        // Each file keeps its own text, which shows the second save did not overwrite the first.
        assertEquals("first", Files.readString(new File(folder, "x.txt").toPath()));
        assertEquals("second", Files.readString(new File(folder, "x(1).txt").toPath()));
    }

    /**
     * Overwrites x.txt with the given text and passes that single file, so every call saves the
     * same source name.
     */
    private Map<String, ReceivedLocation> save(File folder, String text) throws Exception {
        File file = new File(folder, "x.txt");
        Files.writeString(file.toPath(), text);
        return LanHelper.saveAllReceived(app(), Collections.singleton(file));
    }

    // ---- Retry: a failed identity fetch and a changed endpoint ----

    @Test
    public void retryFailureShowsTargetUnavailable_changedEndpointSendsNothing() throws Exception {
        launch();
        String code = waitForIdentityCode();
        // A ten-character code other than the registered one, so the identity fetch fails and the
        // target-unavailable toast is expected.
        new LoadTask(activity, "ZZZZZZZZZZ", record(""), new ArrayList()).run();
        pump(50);
        assertEquals(string(R.string.retry_target_unavailable), ShadowToast.getTextOfLatestToast());

        // Builds a ticket with the "fn1." prefix over URL-safe Base64 JSON naming another
        // endpoint, host and port; the real code is used next, so only the endpoint differs.
        String otherEndpoint = "fn1." + Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"e\":\"another-endpoint\",\"h\":\"127.0.0.1\",\"p\":9}".getBytes(StandardCharsets.UTF_8));
        new LoadTask(activity, code, record(otherEndpoint), new ArrayList()).run();
        // No service may have been started, and the toast must report that the favourite's
        // identity changed.
        assertNull("a send was started to a changed endpoint", shadowOf(app()).peekNextStartedService());
        assertEquals(string(R.string.favorite_identity_changed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A send record with id 7 where only the retry ticket varies between the two cases.
     */
    private static HistoryRecord record(String retryTicket) {
        return new HistoryRecord(7L, "send", "", null, "peer", "", "", 1L, 0L, false, false, 1, 0, 1L, 0L, "", 0, 0L, 0L,
                0.0, null, null, false, retryTicket, null, 2097152 | 4194304 | 33554432);
    }

    // ---- The favourite and pairing-code dialogs ----

    @Test
    public void favouriteAndPairingCodeDialogsAreClosedByTheirButtons() throws Exception {
        launch();
        String code = waitForIdentityCode();
        // Cancel (text_051) is tried first on an empty add-favourite dialog.
        click(string(R.string.send_add_favorite));
        Dialog add = ShadowDialog.getLatestDialog();
        clickIn(add, string(R.string.text_051));
        assertFalse("cancel left the add-favourite dialog open", add.isShowing());

        Dialog entered = enterFavouriteCode(code);
        // The name dialog opens later, so the test polls up to 10 s for a showing dialog that is
        // not the add dialog and has an input field.
        waitFor("the favourite name dialog", () -> ShadowDialog.getLatestDialog() != entered
                && ShadowDialog.getLatestDialog().isShowing() && findInput(ShadowDialog.getLatestDialog()) != null, 10000);
        Dialog name = ShadowDialog.getLatestDialog();
        clickIn(name, string(R.string.confirm));
        assertFalse("confirm left the favourite name dialog open", name.isShowing());
        // Confirming the name stores exactly one favourite.
        assertEquals(1, activity.favoriteDevices.size());

        click(string(R.string.send_tab_nearby));
        click(string(R.string.send_enter_pairing_code));
        Dialog pairing = ShadowDialog.getLatestDialog();
        clickIn(pairing, string(R.string.text_051));
        assertFalse("cancel left the pairing-code dialog open", pairing.isShowing());
        click(string(R.string.send_enter_pairing_code));
        Dialog pairing2 = ShadowDialog.getLatestDialog();
        // Lower-case input; after confirm the first discovered device holds it in upper case.
        findInput(pairing2).setText("ab12cd");
        clickIn(pairing2, string(R.string.confirm));
        assertFalse("confirm left the pairing-code dialog open", pairing2.isShowing());
        assertEquals("AB12CD", activity.discoveredDevices.get(0).pairingCode);
    }

    /**
     * Returns the closed add dialog so the caller can tell the following name dialog apart from
     * it.
     */
    private Dialog enterFavouriteCode(String code) {
        click(string(R.string.send_add_favorite));
        Dialog add = ShadowDialog.getLatestDialog();
        findInput(add).setText(code);
        clickIn(add, string(R.string.confirm));
        assertFalse("confirm left the add-favourite dialog open", add.isShowing());
        return add;
    }

    /**
     * Looks for the button text only inside the dialog's window, not in the activity.
     */
    private void clickIn(Dialog dialog, String text) {
        click(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Breadth-first walk: groups append their children to the list that the index is still
     * reading, so the EditText nearest the root is returned, or null when there is none.
     */
    private static EditText findInput(Dialog dialog) {
        List<View> views = new ArrayList<>();
        views.add(dialog.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof EditText) return (EditText) view;
            if (view instanceof android.view.ViewGroup) {
                android.view.ViewGroup group = (android.view.ViewGroup) view;
                for (int c = 0; c < group.getChildCount(); c++) views.add(group.getChildAt(c));
            }
        }
        return null;
    }

    // ---- The service's rules: an invalid replacement code, and what the diagnostic log keeps ----

    @Test
    public void invalidReplacementCodeIsIgnored_logKeepsNoSecret() throws Exception {
        // Diagnostic logging is switched on before the receiver starts so the lines below reach
        // the log files.
        prefs().edit().putBoolean("transfer_diagnostic_logs_enabled", true).commit();
        String ticket = startLanReceiver();
        String code = waitForIdentityCode();
        waitFor("the identity token", () -> prefs().getString("remote_receive_token", "").length() > 0, 10000);
        String token = prefs().getString("remote_receive_token", "");
        // The whole encoded request counts as a secret and must not appear in the log.
        String request = Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"peer\":\"Secret Peer\",\"items\":[{\"name\":\"plans.txt\",\"kind\":\"file\"}],\"total_files\":1}"
                        .getBytes(StandardCharsets.UTF_8));
        // An invalid replacement code followed by an incoming request, both on the receiver's
        // task.
        engineEmits("REMOTE_IDENTITY_CODE\tnot-a-code");
        engineEmits("INCOMING_REQUEST\t" + request);
        // Both lines must be handled and logged before the stored values and the log are checked.
        waitFor("the invalid code", () -> log().contains("Ignored an invalid replacement identity code")
                && log().contains("INCOMING_REQUEST"), 10000);
        // The invalid replacement leaves the stored code and token unchanged.
        assertEquals(code, prefs().getString("remote_receive_code", ""));
        assertEquals(token, prefs().getString("remote_receive_token", ""));
        String log = log();
        // None of ticket, token, code, rejected code or raw request may appear anywhere in the
        // joined log text.
        for (String secret : new String[]{ticket, token, code, "not-a-code", request}) {
            assertFalse("the log keeps " + secret + ":\n" + log, log.contains(secret));
        }
    }

    // ---- helpers ----

    /** Starts the LAN receiver as the activity does; returns its ticket once LanDiscovery announces it. */
    private String startLanReceiver() {
        app().startService(new Intent(app(), TransferService.class).setAction("cn.drasazo.android.START_LAN_RECEIVE"));
        // service and its lanDiscovery can both be null early on, so both are checked before the
        // address is read.
        waitFor("the LAN receiver's ticket", () -> service != null && service.get().lanDiscovery != null
                && service.get().lanDiscovery.localAddress.length() > 0, 30000);
        return service.get().lanDiscovery.localAddress;
    }

    private String waitForIdentityCode() {
        // The registered code is treated as ready once it has exactly ten characters.
        waitFor("the registered identity code", () -> prefs().getString("remote_receive_code", "").length() == 10, 30000);
        return prefs().getString("remote_receive_code", "");
    }

    /** A line reported by the engine stand-in on the LAN receiver's task. */
    private static void engineEmits(String line) throws Exception {
        // Reads NativeBridge's private static TASKS map, takes the task under key 0L and calls its
        // private emit, as if the engine had printed the line.
        java.lang.reflect.Field tasks = NativeBridge.class.getDeclaredField("TASKS");
        tasks.setAccessible(true);
        Object task = ((Map<?, ?>) tasks.get(null)).get(0L);
        Method emit = task.getClass().getDeclaredMethod("emit", String.class);
        emit.setAccessible(true);
        emit.invoke(task, line);
    }

    private String log() {
        // All files in the logs folder are concatenated in listing order.
        File dir = new File(app().getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS), "DrasaZo/logs");
        StringBuilder out = new StringBuilder();
        File[] files = dir.listFiles();
        // listFiles returns null when the folder is missing, which reads as an empty log, so
        // waitFor keeps polling rather than failing.
        for (File file : files == null ? new File[0] : files) {
            try {
                out.append(Files.readString(file.toPath()));
            } catch (java.io.IOException e) {
                // A read error fails the test instead of being treated as empty text.
                throw new AssertionError(e);
            }
        }
        return out.toString();
    }
}
