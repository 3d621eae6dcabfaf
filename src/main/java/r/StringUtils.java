package r;

import java.util.List;

import kotlin.text.StringsKt;

/** String functions, handed on to Kotlin's StringsKt. */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean contains(String text, char c) {
        return StringsKt.contains(text, c, false);
    }

    /** First index of c at or after start; mask bit 4 (ignoreCase defaulted) is always set here. */
    public static int indexOf(String text, char c, int start, int mask) {
        return StringsKt.indexOf(text, c, start, false);
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /** Splits at any of the delimiters, with no limit (mask 6: ignoreCase and limit defaulted). */
    public static List<String> split(CharSequence text, char[] delimiters, int limit, int mask) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    public static String take(String text, int n) {
        return StringsKt.take(text, n);
    }

    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static String trimEnd(String text, char c) {
        return StringsKt.trimEnd(text, new char[] {c});
    }
}
