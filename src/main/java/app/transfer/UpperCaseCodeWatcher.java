/*
 * Normalizes a code field as the user types. After each edit it uppercases the text, filters it
 * and caps its length. It writes back only when the result differs and keeps the cursor within the
 * new text.
 */
package app.transfer;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class UpperCaseCodeWatcher implements TextWatcher {

    public final EditText input;
    /**
     * True while this watcher sets the text itself. setText triggers afterTextChanged again, and
     * this flag makes that nested call return at once.
     */
    public boolean updating;

    public UpperCaseCodeWatcher(EditText editText) {
        this.input = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (this.updating) {
            return;
        }
        String text;
        if (editable != null) {
            text = editable.toString();
        } else {
            text = null;
        }
        if (text == null) {
            text = "";
        }
        // Locale.ROOT keeps uppercasing independent of the device language, so letters such as i
        // follow no locale-specific rule.
        java.util.Locale locale = java.util.Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
        String upper = text.toUpperCase(locale);
        Intrinsics.checkNotNullExpressionValue(upper, "toUpperCase(...)");
        // keep only A-Z and 0-9, at most 8 characters
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < upper.length(); i++) {
            char c = upper.charAt(i);
            // '[' comes right after 'Z' and ':' right after '9', so both upper bounds are
            // exclusive.
            if ((c >= 'A' && c < '[') || (c >= '0' && c < ':')) {
                stringBuilder.append(c);
            }
        }
        String truncate = StringsKt.take(stringBuilder.toString(), 8);
        // Text already in form is not rewritten. For example, "ab-12" with the cursor at 5 becomes
        // "AB12", and the cursor is clamped to 4.
        if (!truncate.equals(text)) {
            this.updating = true;
            EditText target = this.input;
            int selectionStart = target.getSelectionStart();
            if (selectionStart < 0) {
                selectionStart = 0;
            }
            target.setText(truncate);
            int length = truncate.length();
            target.setSelection(selectionStart > length ? length : selectionStart);
            this.updating = false;
        }
    }
}
