package c;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

/** Joins bytes into one string, each written by transform, with no separator. */
public final class Base32Encoder {
    private Base32Encoder() {
    }

    public static String joinToString(byte[] bytes, Function1 transform) {
        return ArraysKt.joinToString(bytes, "", "", "", -1, "...", transform);
    }
}
