/*
 * Forwards a switch's checked state to a Kotlin callback, boxing the boolean. The button that
 * changed is not otherwise used.
 */
package app.transfer;

import android.widget.CompoundButton;

import cn.drasazo.android.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class ThemeSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final kotlin.jvm.functions.Function1 callback;

    public ThemeSwitchListener(kotlin.jvm.functions.Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // This only checks that the button argument is not null.
        Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
        this.callback.invoke(isChecked);
    }
}
