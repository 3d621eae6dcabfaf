/*
 * Function references built on FunctionReferenceImpl. Modes 0 and 1 pass a string through
 * MainActivity.formatText. Other modes apply a theme choice to the MainActivity held as the
 * reference's receiver.
 */
package app.transfer;

import cn.drasazo.android.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class ThemeSetter extends FunctionReferenceImpl implements Function1 {

    public final int mode;

    public ThemeSetter(Object receiver, Class owner, String name, String signature, int flags, int mode) {
        super(1, receiver, owner, name, signature, flags);
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0: {
                String text = (String) obj;
                Intrinsics.checkNotNullParameter(text, "p0");
                return MainActivity.formatText(text);
            }
            case 1: {
                String text = (String) obj;
                Intrinsics.checkNotNullParameter(text, "p0");
                return MainActivity.formatText(text);
            }
            default: {
                String nextMode = (String) obj;
                Intrinsics.checkNotNullParameter(nextMode, "p0");
                MainActivity mainActivity = (MainActivity) this.receiver;
                mainActivity.getClass();
                // Only light, dark and system are accepted. Any other value is ignored without
                // error.
                if (LanHelper.orderedSetOf(new String[]{"light", "dark", "system"}).contains(nextMode)) {
                    String currentMode = mainActivity.getThemeMode();
                    // Choosing the mode already in use does nothing, so the activity is not
                    // recreated for no change.
                    if (!currentMode.equals(nextMode)) {
                        mainActivity.getPrefs().edit().putString("theme", nextMode).apply();
                        // The preference is written before recreate. Because apply updates the
                        // in-memory preferences at once, the recreated activity reads the new
                        // theme.
                        mainActivity.recreate();
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
