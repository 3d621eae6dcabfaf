/*
 * Validates a favorite's display name when the user confirms. It trims the input, strips ISO
 * control characters, and accepts the result only if it has 1 to 20 Unicode code points. On
 * success the name dialog in the holder is dismissed and the cleaned name is passed to the
 * callback. Otherwise an error string is shown and the dialog stays open.
 */
package app.transfer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import cn.drasazo.android.MainActivity;

import com.adehehe.fling.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import support.DialogHolder;

public final class FavoriteNameConfirmAction implements Function0 {

    public final EditText nameInput;
    public final MainActivity activity;
    public final DialogHolder holder;
    public final Function1 callback;

    public FavoriteNameConfirmAction(EditText nameInput, MainActivity activity, DialogHolder holder, Function1 callback) {
        this.nameInput = nameInput;
        this.activity = activity;
        this.holder = holder;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        String raw = StringsKt.trim(this.nameInput.getText().toString()).toString();
        StringBuilder clean = new StringBuilder();
        int len = raw.length();
        for (int i = 0; i < len; i++) {
            char c = raw.charAt(i);
            if (!Character.isISOControl(c)) {
                clean.append(c);
            }
        }
        String name = clean.toString();
        // Code points are counted rather than chars, so a character outside the Basic Multilingual
        // Plane counts once even though it is stored as two chars. For example, 20 such characters
        // are 40 chars, yet they pass.
        int codePoints = name.codePointCount(0, name.length());
        // a name has 1 to 20 characters
        if (1 <= codePoints && codePoints < 21) {
            Dialog dialog = (AlertDialog) this.holder.value;
            if (dialog != null) {
                dialog.dismiss();
            }
            this.callback.invoke(name);
        } else {
            MainActivity activity = this.activity;
            TextUtils2.showStringResource(R.string.favorite_name_invalid, activity, "getString(...)");
        }
        return Unit.INSTANCE;
    }
}
