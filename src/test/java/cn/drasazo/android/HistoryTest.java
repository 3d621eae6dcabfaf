/*
 * Tests of the History tab over records made by a real transfer, in which the app sends to itself.
 * transfer() opens a receive by pairing code HIST42 with auto-accept on. It then sends the typed
 * TEXT and a picked image to that code, waits for both records to end, stores them in sent and
 * received, and switches to the History tab. Each test begins with transfer() or receives more on
 * top of it. The helpers read activity.historyEntries as HistoryRecord and match records by
 * direction and details by kind, returning null when nothing matches. card maps a record to a list
 * child through its index in filteredHistory.
 */
package cn.drasazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.adehehe.fling.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.transfer.HistoryRecord;
import app.transfer.Tab;
import app.transfer.TransferItemDetail;

/** The History tab, over the records of real transfers made by the app itself. */
public class HistoryTest extends AppHarness {
    /**
     * Typed into the send field; the copy test expects exactly this text back on the clipboard.
     */
    static final String TEXT = "history text";
    /**
     * Written as the picked image. The copy test compares it byte for byte with what the received
     * image URI yields.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0, 'I', 'E', 'N', 'D'};

    /**
     * Set by transfer(), to the first send record and the first receive record in historyEntries.
     */
    HistoryRecord sent;
    HistoryRecord received;

    /** The app receives by a pairing code and sends a typed text and a picked image to that code (auto-accept on). */
    void transfer() throws Exception {
        // Auto-accept is on before launch, so the receiving side takes the request without a
        // dialog and the wait below can finish unattended.
        prefs().edit().putBoolean("auto_accept_requests", true).apply();
        launch();
        // The receive by code is opened first, so the code exists when the send targets it.
        receiveByCode("HIST42");
        activity.selectTab(Tab.SEND);
        activity.detailState.setText(TEXT);
        File image = new File(storage, "Pictures/dot.png");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), PNG);
        click(string(R.string.send_add_files));
        Intent picked = new Intent().setData(document("Pictures/dot.png"));
        // Answers the picker the activity just started with the document URI, as the system would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, picked);
        // Two attachments are expected, the typed text and the picked image; the receive below
        // correspondingly counts two completed items.
        waitFor("image attached", () -> activity.attachments.size() == 2, 5000);
        new app.transfer.ManualPairingCodeAction(activity).invoke("HIST42");
        click(string(R.string.send_tab_nearby));
        click(string(R.string.pairing_code_target, "HIST42"));
        click(string(R.string.send_button));
        // Waits up to 15000 ms for exactly two records, one per side, both no longer active.
        waitFor("both ends done", () -> records().size() == 2 && !records().get(0).active && !records().get(1).active, 15000);
        sent = find("send");
        received = find("receive");
        assertEquals(2, received.completedItems);
        activity.selectTab(Tab.HISTORY);
        pump(100);
    }

    void receiveByCode(String code) {
        // Runs the manual code action, then pumps 200 ms so the receive is set up before anything
        // else happens.
        new app.transfer.ManualRoomCodeAction(activity).invoke(code);
        pump(200);
    }

    List<HistoryRecord> records() {
        List<HistoryRecord> out = new ArrayList<>();
        for (Object o : activity.historyEntries) {
            out.add((HistoryRecord) o);
        }
        return out;
    }

    /**
     * Returns the first record in list order with this direction, or null.
     */
    HistoryRecord find(String direction) {
        for (HistoryRecord r : records()) {
            if (direction.equals(r.direction)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Returns the first item detail of the given kind, or null when the record has none.
     */
    TransferItemDetail item(HistoryRecord record, String kind) {
        for (Object o : record.itemDetails) {
            if (kind.equals(((TransferItemDetail) o).kind)) {
                return (TransferItemDetail) o;
            }
        }
        return null;
    }

    String title(HistoryRecord r) {
        String peer = r.peerName == null || r.peerName.trim().isEmpty() ? string(R.string.text_048) : r.peerName;
        return ("receive".equals(r.direction) ? "\u2193 " : "\u2191 ")
                + string("receive".equals(r.direction) ? R.string.history_received_from : R.string.history_sent_to, peer);
    }

    /** The shown card (the list's child) of this record. */
    ViewGroup card(HistoryRecord r) {
        // Assumes the list's children follow filteredHistory's order. A record that is filtered
        // out gives index -1, and getChildAt then returns null.
        return (ViewGroup) activity.historyList.getChildAt(activity.filteredHistory().indexOf(r));
    }

    void expand(HistoryRecord r) {
        card(r).performClick();
        // The 300 ms pump lets the expansion finish before the test looks for the details.
        pump(300);
    }

    void positive() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pumps after confirming, so the deletion's toast and list update have run before the
        // assertions.
        pump(100);
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void pastTransfersShowAfterRestart() throws Exception {
        transfer();
        // The saved URI and the id are read before the restart, to prove the records are reloaded
        // unchanged, not recreated.
        String savedUri = item(received, "text").savedUri;
        restart();
        activity.selectTab(Tab.HISTORY);
        pump(100);
        assertEquals(2, records().size());
        HistoryRecord again = find("receive");
        assertEquals(received.id, again.id);
        assertEquals(savedUri, item(again, "text").savedUri);
        assertTrue(showsText(title(sent)));
        assertTrue(showsText(title(again)));
    }

    @Test
    public void cardExpandsAndCollapses() throws Exception {
        transfer();
        String name = activity.describeItem(item(received, "image"));
        assertFalse(showsText(name));
        expand(received);
        assertTrue(received.expanded);
        assertTrue(showsText(name));
        ViewGroup card = card(received);
        // An expanded card has two children and a collapsed one has one. The detail child only
        // goes away after the 300 ms idle below, so the count is checked after it.
        assertEquals(2, card.getChildCount());
        ArrayList<View> found = new ArrayList<>();
        // The collapse control is found by its content description, not by visible text.
        card.findViewsWithText(found, string(R.string.collapse_history_details), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        assertFalse(received.expanded);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(1, card.getChildCount());
        assertFalse(showsText(name));
    }

    @Test
    public void filterListsSentOrReceived() throws Exception {
        transfer();
        // Each pair holds the menu label and the value historyFilter should take. Only the titles
        // of the matching direction should stay visible.
        for (String[] pick : new String[][]{{string(R.string.history_filter_sent), "send"}, {string(R.string.history_filter_received), "receive"}}) {
            activity.historyFilterHost.performClick();
            pump(100);
            PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            click(popup.getContentView(), pick[0]);
            assertFalse(popup.isShowing());
            assertEquals(pick[1], activity.historyFilter);
            assertEquals(pick[0], activity.historyFilterLabel.getText().toString());
            assertEquals("send".equals(pick[1]), showsText(title(sent)));
            assertEquals("receive".equals(pick[1]), showsText(title(received)));
        }
    }

    @Test
    public void deleteSelectedThenAllWithReceivedFiles() throws Exception {
        transfer();
        // The received files exist beforehand, so their absence after the deletion shows that
        // deleting a record also removes its received text file and image.
        File text = new File(item(received, "text").previewPath);
        Uri image = Uri.parse(item(received, "image").savedUri);
        assertTrue(text.isFile() && readable(image));
        click(string(R.string.history_manage));
        // Entering manage mode is expected to set busy2.
        assertTrue(activity.busy2);
        ArrayList<View> boxes = new ArrayList<>();
        collectChecks(card(received), boxes);
        // The first check box on the received card selects that record, so its id lands in
        // selectedKeys.
        boxes.get(0).performClick();
        pump(50);
        assertTrue(activity.selectedKeys.contains(received.id));
        click(string(R.string.history_delete_selected));
        positive();
        assertEquals(string(R.string.history_records_deleted, 1), toast());
        assertEquals(1, records().size());
        assertFalse(text.isFile() || readable(image));
        // A new receive by HIST43 leaves one active record. Clear all then reports one record
        // cleared and keeps that active record.
        receiveByCode("HIST43");
        click(string(R.string.history_clear_all));
        positive();
        assertEquals(string(R.string.history_all_cleared, 1), toast());
        assertEquals(1, records().size());
        assertTrue(records().get(0).active);
    }

    /**
     * False when the resolver throws or returns null, so a deleted file reads as not readable
     * instead of failing the test.
     */
    boolean readable(Uri uri) {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Depth-first; a CheckBox is collected but not searched further.
     */
    static void collectChecks(View view, List<View> out) {
        if (view instanceof CheckBox) {
            out.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectChecks(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void openReceivedFileAndFolder() throws Exception {
        transfer();
        expand(received);
        TransferItemDetail text = item(received, "text");
        click(card(received), activity.describeItem(text));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Confirming the dialog should open the saved URI with ACTION_VIEW. The folder button
        // opens the parent URI as a document directory.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(text.savedUri), view.getData());
        click(card(received), string(R.string.history_open_folder));
        Intent folder = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, folder.getAction());
        assertEquals("vnd.android.document/directory", folder.getType());
        assertEquals(Uri.parse(text.parentUri), folder.getData());
    }

    @Test
    public void copyReceivedTextAndImage() throws Exception {
        transfer();
        expand(received);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        List<TextView> copies = viewsWithText(card(received), string(R.string.history_copy));
        // Two copy buttons are expected, one for the text and one for the image. A clip with no
        // URI is the text, and one with a URI is the image.
        assertEquals(2, copies.size());
        for (TextView copy : copies) {
            copy.performClick();
            assertEquals(string(R.string.received_content_copied), toast());
            CharSequence clipText = clipboard.getPrimaryClip().getItemAt(0).getText();
            Uri uri = clipboard.getPrimaryClip().getItemAt(0).getUri();
            if (uri == null) {
                assertEquals(TEXT, clipText.toString());
            } else {
                assertEquals("content://com.adehehe.fling.received-images/images/dot.png", uri.toString());
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    // ISO_8859_1 maps every byte to one character, so the two strings are equal
                    // only if the bytes match exactly.
                    assertEquals(new String(PNG, StandardCharsets.ISO_8859_1), new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
                }
            }
        }
    }

    /** Retries of the send: by a new pairing code (CodeUpdater) and by a saved ticket, each ending on the receiving side. */
    @Test
    public void retryByNewCodeAndBySavedTicket() throws Exception {
        transfer();
        // A second receive under HIST77 gives the retry a new code to type into the retry dialog.
        receiveByCode("HIST77");
        expand(sent);
        click(card(sent), string(R.string.history_retry));
        activity.dialogInput.setText("HIST77");
        click(((AlertDialog) activity.dialog).getWindow().getDecorView(), string(R.string.confirm));
        // The retry adds a new send and receive pair, giving four records, all of which must have
        // ended.
        waitFor("resent by code", () -> records().size() == 4 && records().stream().noneMatch(r -> r.active), 15000);
        HistoryRecord second = records().stream().filter(r -> "receive".equals(r.direction) && "HIST77".equals(r.roomCode)).findFirst().get();
        assertEquals(2, second.completedItems);
        assertEquals(TEXT, new String(Files.readAllBytes(new File(item(second, "text").previewPath).toPath()), StandardCharsets.UTF_8));

        // Turning the pairing code off and setting the ticket to the app's own LAN address makes
        // the retry go by ticket. renderHistory redraws the cards so the retry button acts on the
        // changed record.
        sent.retryUsesPairingCode = false;
        sent.retryTicket = service.get().lanDiscovery.localAddress;
        activity.selectTab(Tab.HISTORY);
        activity.renderHistory();
        click(card(sent), string(R.string.history_retry));
        waitFor("resent by ticket", () -> records().size() == 6 && records().stream().noneMatch(r -> r.active), 15000);
        // The ticket retry's pair is expected at the front of the list, so the receive record is
        // one of the first two.
        HistoryRecord lan = records().get(0).direction.equals("receive") ? records().get(0) : records().get(1);
        assertEquals(2, lan.completedItems);
    }

    /** A retry whose text file is gone ends in retry_sources_unavailable; one with neither code nor ticket in retry_target_unavailable. */
    @Test
    public void retryWithNothingToSendOrNoTarget() throws Exception {
        transfer();
        expand(sent);
        // With the code off and no ticket, the first retry ends in retry_target_unavailable. After
        // the source file is deleted, the same record reports retry_sources_unavailable even
        // though its target is still missing, so the sources are checked first. No new records
        // appear.
        sent.retryUsesPairingCode = false;
        click(card(sent), string(R.string.history_retry));
        assertEquals(string(R.string.retry_target_unavailable), toast());
        new File(((app.transfer.TransferSource) sent.retrySources.get(0)).path).delete();
        click(card(sent), string(R.string.history_retry));
        assertEquals(string(R.string.retry_sources_unavailable), toast());
        assertEquals(2, records().size());
    }
}
