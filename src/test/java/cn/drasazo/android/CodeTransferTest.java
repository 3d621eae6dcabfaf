/*
 * Runs whole transfers between the app's own receive and send paths in one activity, using the
 * identity server the harness starts for the class. Both ends are set up by clicking through the
 * Receive and Send tabs and the pairing-code dialog. Each end adds a HistoryRecord to
 * activity.historyEntries, found here by its direction. A test accepts the incoming request
 * dialog, then waits until neither record is active. Saved files are found by walking the storage
 * folder for a "Download" path and compared byte for byte with seeded random sources. One test
 * reads the source through a stream that blocks after 1 MiB, to look at progress and then cancel.
 */
package cn.drasazo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.transfer.HistoryRecord;
import app.transfer.ManualRoomCodeAction;
import app.transfer.Tab;

import com.adehehe.fling.R;

/** Send and receive by pairing code, the code dialog, send to a favourite, the task list and cancel. */
public class CodeTransferTest extends AppHarness {

    /** A file under the storage stand-in, returned by the picker (request 1001) as the user's choice. */
    private Uri pickFile(File file) {
        activity.selectTab(Tab.SEND);
        click(string(R.string.send_add_files));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The path relative to the storage folder becomes the document id, the same form the
        // file() and document() helpers use.
        String path = storage.toPath().relativize(file.toPath()).toString();
        Uri uri = document(path);
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        // Passes as soon as any attachment exists, so callers pick the file before adding text.
        waitFor("the picked file attached", () -> activity.attachments.size() > 0, 5000);
        return uri;
    }

    /** Types code into the shown pairing-code dialog and confirms it. */
    private void enterCode(String code) {
        // dialogInput and dialogButton are the input and confirm control of the dialog now shown.
        // The pump lets the work the click posts run.
        activity.dialogInput.setText(code);
        activity.dialogButton.performClick();
        pump(100);
    }

    private HistoryRecord record(String direction) {
        // Returns the first record with that direction, or null if there is none. Tests keep the
        // reference and read its fields as the transfer updates them.
        for (Object item : activity.historyEntries) {
            if (direction.equals(((HistoryRecord) item).direction)) {
                return (HistoryRecord) item;
            }
        }
        return null;
    }

    private File findSaved(String name) throws Exception {
        // The stream from Files.walk is closed by try-with-resources. Only paths containing
        // "Download" match, so the source file of the same name elsewhere is never returned.
        try (var files = Files.walk(storage.toPath())) {
            return files.map(p -> p.toFile()).filter(f -> f.isFile() && f.getName().equals(name)
                    && f.getPath().contains("Download")).findFirst().orElse(null);
        }
    }

    private byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size makes each size's content the same on every run.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** Starts the receive by code on the Receive tab (action 0) and the send to that code on the Send tab. */
    private void startReceiveAndSend(String code) {
        // The receive side goes first, so the code is already waiting when the send to it starts.
        activity.selectTab(Tab.RECEIVE);
        click(string(R.string.receive_by_code));
        enterCode(code);
        activity.selectTab(Tab.SEND);
        click(string(R.string.send_tab_nearby));
        click(string(R.string.send_enter_pairing_code));
        enterCode(code);
        // The target label shows the code in upper case, so a lower-case code has to be converted
        // to find it.
        click(string(R.string.pairing_code_target, code.toUpperCase()));
        click(string(R.string.send_button));
    }

    @Test
    public void sendsAndReceivesByPairingCode() throws Exception {
        launch();
        File file = new File(storage, "Documents/report.bin");
        file.getParentFile().mkdirs();
        byte[] content = randomBytes(70_000);
        Files.write(file.toPath(), content);
        pickFile(file);
        activity.detailState.setText("hello by code");
        startReceiveAndSend("ab12cd");

        HistoryRecord receive = record("receive");
        HistoryRecord send = record("send");
        assertNotNull(receive);
        assertNotNull(send);
        // The typed "ab12cd" is kept as "AB12CD".
        assertEquals("AB12CD", send.roomCode);
        waitFor("the request dialog", () -> activity.requestDialog != null && activity.requestDialog.isShowing(), 10000);
        // Nothing is transferred until the receiving side accepts the request.
        activity.requestDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("both ends", () -> !receive.active && !send.active, 15000);

        assertEquals(string(R.string.text_053), send.status);
        assertEquals(string(R.string.text_053), receive.status);
        // The total includes the text attachment: "hello by code" is 13 UTF-8 bytes, so 70,000 +
        // 13 = 70,013.
        assertEquals(content.length + 13, receive.totalBytes);
        assertEquals(receive.totalBytes, receive.completedBytes);
        assertArrayEquals(content, Files.readAllBytes(findSaved("report.bin").toPath()));
        // The text arrives as a .txt file named by a string resource.
        assertEquals("hello by code", new String(Files.readAllBytes(findSaved(string(R.string.text_099) + ".txt").toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void wrongPairingCodes() {
        launch();
        activity.selectTab(Tab.RECEIVE);
        click(string(R.string.receive_by_code));
        AlertDialog dialog = activity.dialog;
        // Five characters are too few, so confirm stays disabled.
        activity.dialogInput.setText("ab-12");
        assertFalse(activity.dialogButton.isEnabled());
        // Six typed characters, five after the watcher drops the dash: still too short.
        activity.dialogInput.setText("ab-12c");
        assertFalse(activity.dialogButton.isEnabled());
        // Clicking while disabled does nothing and the dialog stays open.
        activity.dialogButton.performClick();
        assertTrue(dialog.isShowing());
        activity.dialogInput.setText("ab12cd");
        assertTrue(activity.dialogButton.isEnabled());

        int before = activity.historyEntries.size();
        // Calls the action directly, skipping the dialog's checks. The malformed code is rejected
        // with a toast and adds no history record.
        new ManualRoomCodeAction(activity).invoke(" ab-12 ");
        assertEquals(string(R.string.text_166), ShadowToast.getTextOfLatestToast());
        assertEquals(before, activity.historyEntries.size());
    }

    /**
     * Depth-first search that returns the first EditText found, or null.
     */
    private static EditText findInput(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findInput(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null while no dialog is open or the latest one was dismissed, so waitFor keeps polling.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** Types text into the shown dialog whose title is this and clicks its confirm control. */
    private void answerDialog(String title, String text) {
        // The dialog may open only after background work, so the test waits for one showing this
        // title.
        waitFor(title, () -> latestDialog() != null && !viewsWithText(latestDialog(), title).isEmpty(), 10000);
        findInput(latestDialog()).setText(text);
        click(latestDialog(), string(R.string.confirm));
    }

    @Test
    public void sendsToAFavourite() throws Exception {
        launch();
        // The code stored once the app is online reaches this same app, so the favourite added
        // below points back at it.
        waitFor("the identity online", () -> prefs().getBoolean("remote_receive_online", false), 15000);
        String code = prefs().getString("remote_receive_code", "");
        activity.selectTab(Tab.SEND);
        click(string(R.string.send_tab_favorites));
        click(string(R.string.send_add_favorite));
        // Adding a favourite takes two dialogs in turn: first the code, then a name.
        answerDialog(string(R.string.add_favorite_title), code);
        answerDialog(string(R.string.favorite_name_title), "Myself");
        waitFor("the favourite", () -> !activity.favoriteDevices.isEmpty(), 5000);
        click("Myself");
        File file = new File(storage, "Pictures/pic.bin");
        file.getParentFile().mkdirs();
        byte[] content = randomBytes(50_000);
        Files.write(file.toPath(), content);
        pickFile(file);
        click(string(R.string.send_button));

        HistoryRecord send = record("send");
        assertNotNull(send);
        assertNotNull(send.retryTicket);
        // The send record carries the favourite's ticket, kept for retrying.
        assertEquals(activity.favoriteDevices.get(0).ticket, send.retryTicket);
        waitFor("the request dialog", () -> activity.requestDialog != null && activity.requestDialog.isShowing(), 10000);
        activity.requestDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Looked up only after accepting, because the receive record is created by the incoming
        // request.
        HistoryRecord receive = record("receive");
        waitFor("both ends", () -> !receive.active && !send.active, 15000);
        assertEquals(string(R.string.text_053), send.status);
        assertEquals(string(R.string.text_053), receive.status);
        assertArrayEquals(content, Files.readAllBytes(findSaved("pic.bin").toPath()));
    }

    /**
     * Collects every ProgressBar under the view, hidden ones included.
     */
    private static void collectBars(View view, List<ProgressBar> out) {
        if (view instanceof ProgressBar) {
            out.add((ProgressBar) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectBars(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void showsProgressInTheTaskListAndCancels() throws Exception {
        launch();
        File file = new File(storage, "Movies/clip.bin");
        file.getParentFile().mkdirs();
        // 3 << 20 is 3 MiB, so pausing after 1 MiB leaves both sides about a third done.
        byte[] content = randomBytes(3 << 20);
        Files.write(file.toPath(), content);
        Uri uri = pickFile(file);
        // The source is read as a slow disk would give it: the first MiB, then nothing until released.
        CountDownLatch release = new CountDownLatch(1);
        // Each time the URI is opened, this supplier returns a new stream over the same bytes.
        // read counts the bytes handed out so far.
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> new FilterInputStream(new ByteArrayInputStream(content)) {
            long read;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    // The check runs before each read. Once 1 MiB has gone out, every further read
                    // waits on the latch for up to 20 s, then fails.
                    if (read >= 1 << 20 && !release.await(20, TimeUnit.SECONDS)) {
                        throw new IOException("not released");
                    }
                } catch (InterruptedException e) {
                    // read may only throw IOException, so the interruption is wrapped.
                    throw new IOException(e);
                }
                int n = super.read(b, off, len);
                // Math.max keeps the -1 returned at end of stream out of the count.
                read += Math.max(0, n);
                return n;
            }
        });
        try {
            startReceiveAndSend("CD34EF");
            HistoryRecord send = record("send");
            HistoryRecord receive = record("receive");
            waitFor("the request dialog", () -> activity.requestDialog != null && activity.requestDialog.isShowing(), 10000);
            activity.requestDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("progress on both sides", () -> send.completedBytes > 0 && receive.completedBytes > 0, 10000);
            // The app itself switched to the Tasks tab when the transfer started.
            assertEquals(Tab.TASKS, activity.currentTab);
            List<ProgressBar> bars = new ArrayList<>();
            collectBars(activity.taskListView, bars);
            // One bar for each record, send and receive.
            assertEquals(2, bars.size());
            for (ProgressBar bar : bars) {
                // Strictly between 0 and 100, because reading is held at 1 MiB of 3.
                assertTrue("progress " + bar.getProgress(), bar.getProgress() > 0 && bar.getProgress() < 100);
            }
            NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
            waitFor("progress in the ongoing notification", () -> {
                // Looks up the ongoing notification by id 73. The wait passes once it shows
                // partial progress.
                Notification shown = shadowOf(notifications).getNotification(73);
                return shown != null && shadowOf(shown).getProgress() > 0 && shadowOf(shown).getProgress() < 100;
            }, 5000);

            // The send row is the one labelled with the arrow and the target. The label's parent
            // is the row, so the search for the cancel control stays inside it.
            View sendRow = (View) viewsWithText(activity.taskListView, "\u2191 " + string(R.string.pairing_code_target, "CD34EF")).get(0).getParent();
            click(sendRow, string(R.string.text_051));
            waitFor("both ends", () -> !receive.active && !send.active, 10000);
            // The cancelling sender and the receiving end finish with different statuses.
            assertEquals(string(R.string.task_cancelled_status), send.status);
            assertEquals(string(R.string.text_052), receive.status);
            // No partial file is left, neither in Download nor anywhere under the received
            // directory.
            assertNull(findSaved("clip.bin"));
            try (var left = Files.walk(activity.getReceivedDirectory().toPath())) {
                assertFalse(left.anyMatch(p -> p.toFile().isFile()));
            }
            assertTrue(showsText(string(R.string.tasks_empty)));
        } finally {
            // Releases the latch even if an assertion failed, so the reading thread is not left
            // blocked for 20 s.
            release.countDown();
        }
    }
}
