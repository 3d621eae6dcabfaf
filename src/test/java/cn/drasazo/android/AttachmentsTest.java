/*
 * Drives MainActivity's Send tab the way a user and the system would together: a test clicks a
 * control, takes the activity request the app started from Robolectric's shadow, checks its
 * request code and action, and answers it with a result. Each answer ends up as a SourceItem in
 * activity.attachments, told apart by its kind ("file", "folder", "image", "text"). The tests poll
 * for it while pumping the looper, because the item is not there yet when the result is delivered.
 * Other tests cover typed text, keyboard image commits, shares from other apps and the checks the
 * send button makes.
 */
package cn.drasazo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import app.transfer.ContentEntry;
import app.transfer.SourceItem;
import app.transfer.Tab;
import com.adehehe.fling.R;

/** What to send through the pickers and the camera played as the system. */
public class AttachmentsTest extends AppHarness {
    /** The Send tab's own page (the tab bar holds labels of the same text). */
    private View page() {
        // The list's parent serves as the root for searches by text, so they stay inside this page
        // and cannot first hit a tab-bar label with the same text.
        return (View) activity.attachmentListView.getParent();
    }

    /** Clicks a control of the Send tab and answers the activity it starts, as the system would. */
    private ShadowActivity.IntentForResult pick(int label, int requestCode, Intent data) {
        // The click makes the app start the activity. getNextStartedActivityForResult then returns
        // that request, and the request code is checked against the one expected (1001 for files,
        // 1002 for a folder).
        click(page(), string(label));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // Delivers RESULT_OK with the given data to the activity's result handling. The request is
        // returned so that callers can check its action.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        return request;
    }

    private SourceItem waitForItem(String kind) {
        // Waits up to 5 s while pumping, then returns the first item of that kind. The lookup
        // below can only fail if the item was removed in between.
        waitFor(kind + " attachment", () -> activity.attachments.stream().anyMatch(i -> kind.equals(i.kind)), 5000);
        return activity.attachments.stream().filter(i -> kind.equals(i.kind)).findFirst().get();
    }

    @Test
    public void addFilesShowsNameAndSize() throws Exception {
        launch();
        // Ten characters repeated 150 times give 1500 bytes, the byteCount asserted below and the
        // size shown in the row.
        file("Documents/report.pdf", "0123456789".repeat(150));
        ShadowActivity.IntentForResult request = pick(R.string.send_add_files, 1001,
                new Intent().setData(document("Documents/report.pdf")));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        SourceItem item = waitForItem("file");
        assertEquals("report.pdf", item.name);
        assertEquals(document("Documents/report.pdf"), item.contentUri);
        assertEquals(Long.valueOf(1500), item.byteCount);
        assertTrue(showsText("report.pdf"));
        assertTrue(showsText(Formatter.formatShortFileSize(activity, 1500)));
        assertEquals(string(R.string.files_added, 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addFolderTakesItsNestedFiles() throws Exception {
        launch();
        file("Album/a.txt", "aaaa");
        file("Album/sub/b.txt", "bbbbbb");
        pick(R.string.send_add_folder, 1002,
                new Intent().setData(tree("Album")));
        SourceItem folder = waitForItem("folder");
        assertEquals("Album", folder.name);
        // 4 bytes of a.txt plus 6 of b.txt give 10. The folder entries themselves add nothing to
        // the total.
        assertEquals(Long.valueOf(10), folder.byteCount);
        Set<String> paths = new HashSet<>();
        for (ContentEntry entry : folder.contentEntries) {
            // Folders end in "/" and files in "=size", so one set comparison checks the tree shape
            // and every file size, whatever the entry order.
            paths.add(entry.relativePath + (entry.isDirectory ? "/" : "=" + entry.byteCount));
        }
        // Each relative path starts with the picked folder's own name, and the subfolder appears
        // as its own entry.
        assertEquals(Set.of("Album/", "Album/a.txt=4", "Album/sub/", "Album/sub/b.txt=6"), paths);
        assertEquals(string(R.string.folder_added, "Album"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoFromTheCameraIsAdded() throws Exception {
        launch();
        click(page(), string(R.string.send_take_photo));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1006, request.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // The camera writes the full image where EXTRA_OUTPUT points and answers with no data.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 64×48 JPEG, so the bytes checked below are a valid image and not arbitrary text.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        // The app chooses where the photo goes by passing a URI as EXTRA_OUTPUT. The test writes
        // there as the camera would.
        try (OutputStream out = activity.getContentResolver().openOutputStream(request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
            out.write(jpeg.toByteArray());
        }
        // The null data intent matches the camera's answer when EXTRA_OUTPUT was given.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        SourceItem photo = waitForItem("image");
        File saved = new File(photo.path);
        assertEquals(activity.getOutgoingDirectory(), saved.getParentFile());
        assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(saved.toPath()));
        // Once the photo is handled, the pending file is cleared, so a later result cannot be
        // matched to it again.
        assertNull(activity.pendingPhotoFile);
    }

    @Test
    public void typedTextThenRemoveOneAndClearTheFiles() throws Exception {
        launch();
        // Setting the text directly fires the same watcher as typing, which creates the "text"
        // attachment.
        activity.detailState.setText("hello there");
        SourceItem text = waitForItem("text");
        assertEquals("hello there", text.textContent);
        assertTrue(showsText("hello there"));
        file("x.bin", "xx");
        file("y.bin", "yyy");
        // Several URIs in ClipData with no data URI set is the form a multi-select pick returns.
        ClipData clip = ClipData.newRawUri("", document("x.bin"));
        clip.addItem(new ClipData.Item(document("y.bin")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        pick(R.string.send_add_files, 1001, picked);
        // Three items: the typed text plus the two files.
        waitFor("two files", () -> activity.attachments.size() == 3, 5000);
        // The row's remove control drops that attachment alone.
        View row = (View) viewsWithText(page(), "x.bin").get(0).getParent().getParent();
        click(row, "\u00d7");
        assertEquals(2, activity.attachments.size());
        assertTrue(!showsText("x.bin") && showsText("y.bin"));
        // Clearing the files leaves the typed-text attachment in place.
        click(page(), string(R.string.send_clear_files));
        assertEquals(1, activity.attachments.size());
        assertEquals("text", activity.attachments.get(0).kind);
        // Emptying the text removes the last attachment, and the page then shows its empty
        // message.
        activity.detailState.setText("");
        assertTrue(activity.attachments.isEmpty());
        assertTrue(showsText(string(R.string.send_no_attachments)));
    }

    @Test
    public void keyboardImageIsStagedAsClipboardImage() throws Exception {
        launch();
        File png = file("Pictures/shot.png", "PNG-bytes");
        EditorInfo info = new EditorInfo();
        InputConnection connection = activity.detailState.onCreateInputConnection(info);
        // Creating the input connection fills contentMimeTypes, which tells the keyboard which
        // image types the field accepts.
        assertArrayEquals(MainActivity.imageMimeTypes, info.contentMimeTypes);
        InputContentInfo content = new InputContentInfo(document("Pictures/shot.png"),
                new ClipDescription("shot", new String[]{"image/png"}));
        // Commits the image as a keyboard would, with flags 0. A true result means the app
        // accepted it.
        assertTrue(connection.commitContent(content, 0, null));
        SourceItem image = waitForItem("image");
        assertTrue(image.isClipboardImage);
        assertEquals("shot.png", image.name);
        // The staged image is a copy in the app's own file, byte for byte the same as the
        // shared-storage original.
        assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(new File(image.path).toPath()));
        assertEquals(0, activity.itemCount);
    }

    @Test
    public void contentSharedFromAnotherApp() throws Exception {
        // Stored before launch so the activity loads this favourite at startup. The share target
        // id below refers to it by its endpointId.
        prefs().edit().putString("favorite_devices_v1",
                "[{\"code\":\"ABCDEFGH23\",\"endpointId\":\"ep-desk\",\"alias\":\"Desk\"}]").commit();
        launch();
        file("Download/notes.pdf", "notes");
        // newIntent delivers the share to the running activity. The direct-share id, a prefix
        // followed by "ep-desk", selects that device and opens the Send tab.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, document("Download/notes.pdf"))
                .putExtra("cn.drasazo.android.extra.DIRECT_SHARE_TARGET_ID", "fling-device-v1:ep-desk"));
        assertEquals("notes.pdf", waitForItem("file").name);
        assertEquals("ep-desk", activity.deviceName);
        assertEquals(Tab.SEND, activity.currentTab);
        // A plain-text share also fills the text field, not only the attachment list.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a link"));
        assertEquals("a link", waitForItem("text").textContent);
        assertEquals("a link", activity.detailState.getText().toString());
    }

    @Test
    public void sendNeedsATargetAndSomethingToSend() throws Exception {
        launch();
        click(page(), string(R.string.send_button));
        // With no target chosen, sending only shows a toast.
        assertEquals(string(R.string.text_162), ShadowToast.getTextOfLatestToast());
        click(page(), string(R.string.send_tab_nearby));
        click(page(), string(R.string.send_enter_pairing_code));
        // Typed in lower case. Both the target label and the room code below use "ABC123", the
        // room code with a "manual:" prefix.
        activity.dialogInput.setText("abc123");
        click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), string(R.string.confirm));
        click(page(), string(R.string.pairing_code_target, "ABC123"));
        assertEquals("manual:ABC123", activity.currentRoomCode);
        click(page(), string(R.string.send_button));
        // With a target but nothing attached, a different toast appears and no history entry is
        // written.
        assertEquals(string(R.string.text_164), ShadowToast.getTextOfLatestToast());
        assertTrue("no transfer recorded", activity.historyEntries.isEmpty());
    }
}
