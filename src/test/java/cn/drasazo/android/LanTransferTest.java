/*
 * Tests of LAN discovery and LAN transfers, in which the app sends to its own LAN receiver as if
 * it were a nearby device. ready() launches and waits until lanDiscovery announces a non-empty
 * ticket and the status reads running. send() feeds a discovery result carrying that ticket,
 * selects it, answers the file or folder picker, presses the Send button and returns the newest
 * send record. Each test then accepts or declines the request dialog, or relies on auto-accept,
 * and checks the status on both sides and the files under Download/DrasaZo/Received in the test
 * storage. latest and receiveEnded take the first matching entry in historyEntries.
 */
package cn.drasazo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.adehehe.fling.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import app.transfer.DiscoveredDevice;
import app.transfer.DiscoveryResultRunnable;
import app.transfer.HistoryRecord;
import app.transfer.LanHelper;

/** LAN discovery and LAN transfers: the app sends to its own LAN receiver (task 0), as a nearby device. */
public class LanTransferTest extends AppHarness {
    /** The app started, with its LAN receiver running and announcing its ticket. */
    private void ready() {
        launch();
        // Waits up to 10000 ms for both a ticket and the running status, since either can appear
        // first.
        waitFor("the LAN receiver", () -> ticket() != null
                && activity.lanReceiveStatusRes == R.string.lan_receive_running, 10000);
    }

    private String ticket() {
        // Returns null while the service, its discovery or its address is missing or empty, so the
        // waits only need a null check.
        if (service == null || service.get().lanDiscovery == null) {
            return null;
        }
        String ticket = service.get().lanDiscovery.localAddress;
        return ticket == null || ticket.isEmpty() ? null : ticket;
    }

    /** Answers the picker the activity opened, as the system does. */
    private void answerPicker(int requestCode, Uri uri) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no picker opened", started);
        // Checking the request code proves the intended picker opened: 1001 for files, 1002 for a
        // folder, 1005 for the receive folder.
        assertEquals(requestCode, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        pump(100);
    }

    /** The own receiver as the scan reports it, selected on the Nearby sub-tab. */
    private void selectReceiverAsNearby() {
        ArrayList<DiscoveredDevice> found = new ArrayList<>();
        // The device carries the receiver's own ticket and the loopback address. Running the
        // discovery result directly skips a real scan, and clicking "Peer" then selects the id
        // "peer-device".
        found.add(new DiscoveredDevice("peer-device", "Peer", ticket(), "127.0.0.1", null, "android", "", 16));
        new DiscoveryResultRunnable(activity.displayMode, activity, found).run();
        activity.selectTab(app.transfer.Tab.SEND);
        click(string(R.string.send_tab_nearby));
        click("Peer");
        assertEquals("peer-device", activity.currentRoomCode);
    }

    private void clickSendButton() {
        for (TextView view : viewsWithText(activity.getWindow().getDecorView(), string(R.string.send_button))) {
            // Only a Button counts, because other views can show the same text; it throws when
            // none is found.
            if (view instanceof Button) {
                view.performClick();
                pump(100);
                return;
            }
        }
        throw new AssertionError("no send button");
    }

    /** Picks files (1001), or a folder (1002), and sends them to the own receiver. */
    private HistoryRecord send(boolean folder, Uri picked) {
        selectReceiverAsNearby();
        click(string(folder ? R.string.send_add_folder : R.string.send_add_files));
        answerPicker(folder ? 1002 : 1001, picked);
        waitFor("the attachment", () -> !activity.attachments.isEmpty(), 5000);
        clickSendButton();
        // The send record must already exist after the click and its 100 ms pump, so it is read
        // without waiting.
        HistoryRecord record = latest("send");
        assertNotNull("no send recorded", record);
        return record;
    }

    private HistoryRecord latest(String direction) {
        for (Object item : activity.historyEntries) {
            HistoryRecord record = (HistoryRecord) item;
            if (direction.equals(record.direction)) {
                return record;
            }
        }
        return null;
    }

    private AlertDialog requestDialog() {
        waitFor("the request dialog", () -> activity.requestDialog != null && activity.requestDialog.isShowing(), 10000);
        return activity.requestDialog;
    }

    private void waitEnded(HistoryRecord record) {
        waitFor("the end of " + record.direction, () -> !record.active, 15000);
    }

    /** The LAN receiver's session of the latest request, once it has ended (the sender may end first). */
    private HistoryRecord receiveEnded() {
        // Waits up to 10000 ms, because the receiving side can still be running after the sender
        // has ended.
        HistoryRecord receive = latest("receive");
        assertNotNull("no receive recorded", receive);
        waitFor("the end of the receive", () -> !receive.active, 10000);
        return receive;
    }

    private File received(String path) {
        // With an empty path, this gives the default receive folder itself.
        return new File(storage, "Download/DrasaZo/Received/" + path);
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void searchFindsTheReceiverOfAnotherDevice() {
        ready();
        // The scan leaves out announcements that carry its own LAN id (parseDiscoveryPacket), so the scanning copy
        // plays another device: the receiver keeps the id it announced with.
        prefs().edit().putString("lan_device_id", "scanning-device").commit();
        activity.selectTab(app.transfer.Tab.SEND);
        click(string(R.string.send_tab_nearby));
        click(string(R.string.send_search_nearby));
        // Loading is true right after the click, and the search must end within 12000 ms with
        // exactly one device: this receiver, under its ticket and LanHelper's device name.
        assertTrue(activity.isLoading);
        waitFor("the search", () -> !activity.isLoading, 12000);
        assertEquals(1, activity.discoveredDevices.size());
        DiscoveredDevice device = activity.discoveredDevices.get(0);
        assertEquals(ticket(), device.ticket);
        String name = LanHelper.getDeviceName(app());
        assertEquals(name, device.deviceName);
        assertTrue(showsText(name));
        assertTrue(activity.discoveryRefreshButton.isEnabled());
    }

    @Test
    public void aRenamedDeviceSendsUnderItsNewName() throws Exception {
        ready();
        activity.selectTab(app.transfer.Tab.SETTINGS);
        activity.deviceNameInput.setText("Renamed Phone");
        file("Documents/note.txt", "hello");
        send(false, document("Documents/note.txt"));
        // The request message begins with the new name, then " · ", so the typed name reaches the
        // request without a restart.
        assertTrue(shadowOf(requestDialog()).getMessage().toString().startsWith("Renamed Phone · "));
    }

    @Test
    public void acceptedFileLandsInDownloadsIntactAndASecondUnderAUniqueName() throws Exception {
        ready();
        file("Documents/note.txt", "hello over the LAN");
        HistoryRecord first = send(false, document("Documents/note.txt"));
        AlertDialog dialog = requestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("note.txt"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitEnded(first);
        // Both sides end with the same status string, text_053, after an accepted send.
        assertEquals(string(R.string.text_053), first.status);
        assertEquals("hello over the LAN", text(received("note.txt")));
        HistoryRecord receive = receiveEnded();
        assertEquals(string(R.string.text_053), receive.status);

        file("Documents/note.txt", "second");
        // The attachments are cleared, so the second send carries only the rewritten note.
        activity.attachments.clear();
        HistoryRecord second = send(false, document("Documents/note.txt"));
        requestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitEnded(second);
        assertEquals(string(R.string.text_053), second.status);
        assertEquals(string(R.string.text_053), receiveEnded().status);
        assertEquals("hello over the LAN", text(received("note.txt")));
        String[] names = received("").list();
        java.util.Arrays.sort(names);
        // A name clash gets "(1)" before the extension, so the second copy is note(1).txt and the
        // first keeps its content. .nomedia is the only other entry.
        assertArrayEquals(new String[]{".nomedia", "note(1).txt", "note.txt"}, names);
        assertEquals("second", text(received("note(1).txt")));
    }

    @Test
    public void folderLandsWithItsRelativePathsAndAutoAcceptAsksNothing() throws Exception {
        ready();
        // auto-accept on, through its switch in the settings
        activity.selectTab(app.transfer.Tab.SETTINGS);
        // The switch must also write auto_accept_requests, and no alert dialog may appear during
        // the send.
        switchOf(R.string.settings_auto_accept).performClick();
        assertTrue(prefs().getBoolean("auto_accept_requests", false));
        file("Pictures/trip/a.txt", "alpha");
        file("Pictures/trip/days/b.txt", "beta");
        // The folder is picked as a tree, and its nested "days" directory must arrive with its
        // relative path kept.
        HistoryRecord record = send(true, tree("Pictures/trip"));
        waitEnded(record);
        assertEquals(string(R.string.text_053), record.status);
        assertEquals(string(R.string.text_053), receiveEnded().status);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("alpha", text(received("trip/a.txt")));
        assertEquals("beta", text(received("trip/days/b.txt")));
    }

    @Test
    public void declinedSendEndsDeclinedAndNothingIsSaved() throws Exception {
        ready();
        file("Documents/secret.txt", "no");
        HistoryRecord record = send(false, document("Documents/secret.txt"));
        requestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitEnded(record);
        assertEquals(string(R.string.text_066), record.status);
        HistoryRecord receive = receiveEnded();
        assertEquals(string(R.string.text_066), receive.status);
        assertFalse(received("secret.txt").exists());
        File lan = new File(activity.getReceivedDirectory(), "lan");
        // A missing lan directory, where list() returns null, counts as empty.
        assertEquals(0, lan.list() == null ? 0 : lan.list().length);
    }

    @Test
    public void receiveIntoTheChosenFolder() throws Exception {
        ready();
        new File(storage, "Inbox").mkdirs();
        file("Inbox/note.txt", "already here");
        // The ticket before the change is kept, since choosing a folder should restart the
        // receiver under a new ticket.
        String before = ticket();
        // the receive folder, chosen in the settings (request 1005); the receiver starts again with it
        activity.selectTab(app.transfer.Tab.SETTINGS);
        click(string(R.string.settings_receive_folder));
        answerPicker(1005, tree("Inbox"));
        waitFor("the receiver with the chosen folder", () -> ticket() != null && !ticket().equals(before)
                && activity.lanReceiveStatusRes == R.string.lan_receive_running, 10000);
        file("Documents/note.txt", "into the folder");
        HistoryRecord record = send(false, document("Documents/note.txt"));
        requestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitEnded(record);
        assertEquals(string(R.string.text_053), record.status);
        assertEquals(string(R.string.text_053), receiveEnded().status);
        assertEquals("already here", text(new File(storage, "Inbox/note.txt")));
        // The file already in the chosen folder keeps its content, and the new one lands as
        // note(1).txt there, not in the default folder.
        assertEquals("into the folder", text(new File(storage, "Inbox/note(1).txt")));
        assertFalse(received("note.txt").exists());
    }

    @Test
    public void receiveIntoAChosenFolderThatIsGoneFailsAndKeepsTheFile() throws Exception {
        new File(storage, "Gone").mkdirs();
        // The chosen folder is stored with commit before launch and deleted once the receiver
        // runs. The receive then ends with text_052, and the file stays under lan in the received
        // directory.
        prefs().edit().putString("receive_tree_uri", tree("Gone").toString()).commit();
        ready();
        assertTrue(new File(storage, "Gone").delete());
        file("Documents/kept.txt", "kept");
        HistoryRecord record = send(false, document("Documents/kept.txt"));
        requestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitEnded(record);
        HistoryRecord receive = receiveEnded();
        assertEquals(string(R.string.text_052), receive.status);
        assertEquals("kept", text(new File(activity.getReceivedDirectory(), "lan/kept.txt")));
        assertFalse(received("kept.txt").exists());
    }

    @Test
    public void lanReceiverSwitchStopsAndStartsTaskZero() throws Exception {
        ready();
        String ticket = ticket();
        activity.selectTab(app.transfer.Tab.SETTINGS);
        CompoundButton toggle = switchOf(R.string.settings_lan_discovery);
        toggle.performClick();
        // Turning the switch off must drop key 0L from the service's runs and show the stopped
        // status. Both LAN preferences must become false.
        waitFor("the receiver to stop", () -> !service.get().runs.containsKey(0L)
                && activity.lanReceiveStatusRes == R.string.lan_receive_stopped_status, 10000);
        assertFalse(prefs().getBoolean("allow_lan_discovery", true));
        assertFalse(prefs().getBoolean("keep_lan_receiver", true));
        assertEquals(string(R.string.lan_receive_stopped_status), activity.lanReceiveStatusView.getText().toString());
        // Connecting to the old ticket's port must be refused; reaching the body means something
        // still listens.
        try (Socket socket = new Socket("127.0.0.1", portOf(ticket))) {
            throw new AssertionError("the stopped receiver still accepts");
        } catch (java.net.ConnectException expected) {
            // nothing listens on the ticket any more
        }
        restart();
        // After a restart, 0L must stay inactive. Switching it on again must bring back a
        // listening port.
        assertFalse("stays off after a restart", NativeBridge.nativeIsActive(0L));
        activity.selectTab(app.transfer.Tab.SETTINGS);
        switchOf(R.string.settings_lan_discovery).performClick();
        waitFor("the receiver to start", () -> ticket() != null && service.get().runs.containsKey(0L)
                && activity.lanReceiveStatusRes == R.string.lan_receive_running, 10000);
        new Socket("127.0.0.1", portOf(ticket())).close();
    }

    private static int portOf(String ticket) throws Exception {
        // Drops the first four characters, URL-safe Base64-decodes the rest and reads the port
        // from the JSON field "p".
        String json = new String(Base64.getUrlDecoder().decode(ticket.substring(4)), StandardCharsets.UTF_8);
        return new org.json.JSONObject(json).getInt("p");
    }

    /** The shown switch in the row of this setting's title. */
    private CompoundButton switchOf(int titleRes) {
        // Climbs from the title through its ancestors and stops at the first one holding exactly
        // one shown switch, so another row's switch is never picked. It throws when the root is
        // reached without that.
        List<TextView> titles = viewsWithText(activity.getWindow().getDecorView(), string(titleRes));
        assertFalse("no setting " + string(titleRes), titles.isEmpty());
        View row = titles.get(0);
        while (row.getParent() instanceof View) {
            row = (View) row.getParent();
            List<CompoundButton> found = new ArrayList<>();
            collectSwitches(row, found);
            if (found.size() == 1) {
                return found.get(0);
            }
        }
        throw new AssertionError("no switch for " + string(titleRes));
    }

    private static void collectSwitches(View view, List<CompoundButton> out) {
        // Hidden switches are skipped, but the search still descends into every child.
        if (view instanceof CompoundButton && view.isShown()) {
            out.add((CompoundButton) view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectSwitches(group.getChildAt(i), out);
            }
        }
    }
}
