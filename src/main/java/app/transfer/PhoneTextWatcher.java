/*
 * Keeps an EditText's content in the form produced by MainActivity.toUpperAlnum and enables the
 * submit button only when that form is exactly 10 characters long. Each differing edit is
 * rewritten in place, with the cursor kept as close to its old spot as the new text allows.
 */
package app.transfer;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.drasazo.android.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class PhoneTextWatcher implements TextWatcher {
    public final MainActivity activity;
    public final EditText input;
    /**
     * Set while the watcher rewrites the field itself. setText fires afterTextChanged again, and
     * this flag makes that nested call return at once.
     */
    public boolean updating;
    public final Button submitButton;

    public PhoneTextWatcher(MainActivity mainActivity, EditText editText, Button button) {
        this.activity = mainActivity;
        this.input = editText;
        this.submitButton = button;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        if (this.updating) {
            return;
        }
        String raw = s != null ? s.toString() : null;
        if (raw == null) {
            raw = "";
        }
        MainActivity mainActivity = this.activity;
        mainActivity.getClass();
        String transformed = MainActivity.toUpperAlnum(raw);
        if (!Intrinsics.areEqual(transformed, raw)) {
            this.updating = true;
            EditText editText = this.input;
            int start = editText.getSelectionStart();
            if (start < 0) start = 0;
            editText.setText(transformed);
            int newLen = transformed.length();
            // The rewritten text can be shorter, so the old cursor is capped at the new length.
            // For example, cursor 7 with new length 5 lands at 5.
            editText.setSelection(start > newLen ? newLen : start);
            this.updating = false;
        }
        boolean enabled = transformed.length() == 10;
        View button = this.submitButton;
        button.setEnabled(enabled);
        // A disabled button is shown at half opacity.
        button.setAlpha(button.isEnabled() ? 1.0f : 0.5f);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}
}
