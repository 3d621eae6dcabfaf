package text;

import kotlin.text.StringsKt;

/** toDoubleOrNull, handed on to Kotlin's StringsKt. */
public final class DoubleParser {
    private DoubleParser() {
    }

    public static Double toDoubleOrNull(String text) {
        return StringsKt.toDoubleOrNull(text);
    }
}
