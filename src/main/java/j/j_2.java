package j;

import java.io.File;
import java.nio.charset.Charset;

import kotlin.io.FilesKt;

/** File reading, handed on to Kotlin's FilesKt. */
public final class j_2 {
    private j_2() {
    }

    /** readText */
    public static String S(File file, Charset charset) {
        return FilesKt.readText(file, charset);
    }
}
