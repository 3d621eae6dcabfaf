package text;

import kotlin.text.StringsKt;

/** isBlank, handed on to Kotlin's StringsKt. */
public final class StringChecks {
    private StringChecks() {
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
