package text;

import kotlin.text.StringsKt;

/** startsWith, handed on to Kotlin's StringsKt. */
public final class StringPrefixChecks {
    private StringPrefixChecks() {
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }
}
