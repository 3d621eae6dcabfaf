package r;

import kotlin.text.StringsKt;

/** String functions, handed on to Kotlin's StringsKt. */
public final class g_2 {
    private g_2() {
    }

    /** contains */
    public static boolean X(CharSequence text, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }

    /** isBlank */
    public static boolean d0(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /** substringAfter: the whole text when the delimiter is missing */
    public static String j0(String text, char delimiter) {
        return StringsKt.substringAfter(text, delimiter, text);
    }

    /** substringAfterLast */
    public static String k0(String text, char delimiter, String missing) {
        return StringsKt.substringAfterLast(text, delimiter, missing);
    }

    /** take */
    public static String l0(String text, int n) {
        return StringsKt.take(text, n);
    }

    /** trim */
    public static CharSequence m0(CharSequence text) {
        return StringsKt.trim(text);
    }
}
