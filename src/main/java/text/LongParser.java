package text;

import kotlin.text.StringsKt;

/** toLongOrNull, handed on to Kotlin's StringsKt. */
public final class LongParser {
    private LongParser() {
    }

    public static Long toLongOrNull(String text) {
        return StringsKt.toLongOrNull(text);
    }
}
