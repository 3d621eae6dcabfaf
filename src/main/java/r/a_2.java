package r;

import java.nio.charset.Charset;

/** The UTF-8 charset (Kotlin's Charsets.UTF_8). */
public final class a_2 {
    public static final Charset a = kotlin.text.Charsets.UTF_8;

    private a_2() {
    }
}
