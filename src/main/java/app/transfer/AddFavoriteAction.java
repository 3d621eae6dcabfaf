/*
 * Handles confirming a favorite-device code. It reads the entry field, normalizes it with
 * MainActivity.toUpperAlnum, and acts only when the result has exactly 10 characters. It closes
 * the entry dialog kept in the DialogHolder and rejects codes that fail isTenCharId or already
 * appear in activity.favoriteDevices. Otherwise it shows a progress dialog that cannot be
 * cancelled and hands the code and that dialog to a TransferTask on a background thread.
 */
package app.transfer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.drasazo.android.MainActivity;

import com.adehehe.fling.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import support.DialogHolder;

import java.util.ArrayList;
import java.util.Iterator;

public final class AddFavoriteAction implements Function0 {

    public final MainActivity activity;
    public final EditText input;
    public final DialogHolder holder;

    public AddFavoriteAction(MainActivity activity, EditText input, DialogHolder holder) {
        this.activity = activity;
        this.input = input;
        this.holder = holder;
    }

    @Override
    public final Object invoke() {
        String rawCode = this.input.getText().toString();
        MainActivity activity = this.activity;
        activity.getClass();
        String codeText = MainActivity.toUpperAlnum(rawCode);
        // Below 10 characters nothing happens and the entry dialog stays open (the button is
        // enabled only at 10, PhoneTextWatcher).
        if (codeText.length() == 10) {
            // The holder's value may be null if no dialog was stored, so it is checked before
            // dismissing. The dialog closes before the validity check, so an invalid 10-character
            // code also closes it.
            Dialog dialog = (AlertDialog) this.holder.value;
            if (dialog != null) {
                dialog.dismiss();
            }
            if (MainActivity.isTenCharId(codeText)) {
                ArrayList favorites = activity.favoriteDevices;
                if (!favorites.isEmpty()) {
                    // Duplicates are found by an exact string match of each FavoriteDevice.code
                    // against the normalized code. On the first match a message is shown and no
                    // verification starts.
                    Iterator iterator = favorites.iterator();
                    while (iterator.hasNext()) {
                        if (Intrinsics.areEqual(((FavoriteDevice) iterator.next()).code, codeText)) {
                            TextUtils2.showStringResource(R.string.device_already_favorite, activity, "getString(...)");
                            return Unit.INSTANCE;
                        }
                    }
                }
                // progress dialog shown while the code is verified
                LinearLayout row = activity.createRow(16);
                row.setPadding(activity.dpToPx(22), activity.dpToPx(18), activity.dpToPx(22), activity.dpToPx(18));
                row.setBackground(activity.createRoundedBackground(-1, 18.0f, null));
                ProgressBar progressBar = new ProgressBar(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(activity.dpToPx(28), activity.dpToPx(28));
                params.rightMargin = activity.dpToPx(13);
                row.addView(progressBar, params);
                String message = activity.getString(R.string.verifying_favorite_code);
                Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                row.addView(activity.createLabel(message, 13.0f, -14666694, false));
                AlertDialog progressDialog = new AlertDialog.Builder(activity).setView(row).create();
                // Back press or an outside tap cannot close the dialog while the task runs. The
                // dialog itself is passed to the TransferTask below.
                progressDialog.setCancelable(false);
                progressDialog.show();
                Window window = progressDialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(activity.createRoundedBackground(-1, 18.0f, null));
                }
                Thread thread = new Thread(new TransferTask(activity, codeText, progressDialog, 1), "fling-add-favorite");
                // A daemon thread does not keep the JVM alive. Running the check off the UI thread
                // lets the progress dialog draw while the code is verified.
                thread.setDaemon(true);
                thread.start();
            } else {
                TextUtils2.showStringResource(R.string.invalid_favorite_code, activity, "getString(...)");
            }
        }
        return Unit.INSTANCE;
    }
}
