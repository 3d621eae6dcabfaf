package r;

import kotlin.text.StringsKt;

/** String comparisons, handed on to Kotlin's StringsKt. */
public final class o_2 {
    private o_2() {
    }

    /** equals, ignoring case */
    public static boolean T(String text, String other) {
        return StringsKt.equals(text, other, true);
    }

    /** startsWith */
    public static boolean W(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }
}
