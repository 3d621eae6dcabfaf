package r;

import kotlin.text.StringsKt;

/** String comparisons and replacements, handed on to Kotlin's StringsKt. */
public final class StringCompare {
    private StringCompare() {
    }

    public static String replace(String text, char oldChar, char newChar) {
        return StringsKt.replace(text, oldChar, newChar, false);
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }
}
