/*
 * Watches text for three uses chosen by mode. Mode 0 mirrors a message field into
 * MainActivity.attachments, mode 1 saves the edited device name into preferences, and any other
 * mode enables or dims a TextView by text length. target is typed as KeyEvent.Callback because
 * both Activity and View implement that interface. This lets one field hold the activity in modes
 * 0 and 1 and the TextView otherwise.
 */
package app.transfer;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.TextView;

import cn.drasazo.android.MainActivity;

import com.adehehe.fling.R;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;

public final class InputWatcher implements TextWatcher {

    public final int mode;
    public final KeyEvent.Callback target;

    public InputWatcher(KeyEvent.Callback mainActivity, int mode) {
        this.mode = mode;
        this.target = mainActivity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String text;
        String content;
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                if (editable == null || (content = editable.toString()) == null) {
                    content = "";
                }
                ArrayList pendingItems = mainActivity.attachments;
                // Entries matched by ValueMapper(1) are removed on every edit. A new text entry is
                // then added only when the content is not blank, so clearing the field adds none.
                CollectionsKt.removeAll(pendingItems, new ValueMapper(1));
                if (!StringsKt.isBlank(content)) {
                    String label = mainActivity.getString(R.string.text_099);
                    Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
                    pendingItems.add(new SourceItem("", "text", label, null, null, null, content, 120));
                }
                mainActivity.refreshAttachmentViews();
                return;
            case 1:
                // apply writes in the background but updates the in-memory preferences at once. It
                // runs on every keystroke.
                SharedPreferences.Editor edit = ((MainActivity) this.target).getPrefs().edit();
                if (editable == null || (text = editable.toString()) == null) {
                    text = "";
                }
                // drop control characters before saving the device name
                StringBuilder sb = new StringBuilder();
                int length = text.length();
                int i = 0;
                while (i < length) {
                    char charAt = text.charAt(i);
                    i++;
                    if (!Character.isISOControl(charAt)) {
                        sb.append(charAt);
                    }
                }
                // Control characters are removed before take runs with 64, so removed
                // characters do not count toward that 64.
                edit.putString("device_name", StringsKt.take(sb.toString(), 64)).apply();
                return;
            default:
                return;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        switch (this.mode) {
            case 0:
            case 1:
                return;
            default:
                TextView textView = (TextView) this.target;
                // A null sequence counts as length 0, which disables the target.
                int length = 0;
                if (charSequence != null) {
                    length = charSequence.length();
                }
                // enabled only for 6 to 8 characters
                textView.setEnabled(6 <= length && length < 9);
                // Alpha 0.52 dims the disabled control. For example, 5 characters disable it, 6
                // through 8 enable it, and 9 disables it again.
                textView.setAlpha(textView.isEnabled() ? 1.0f : 0.52f);
                return;
        }
    }
}
