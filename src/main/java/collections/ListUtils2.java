package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** A read-only list of the given elements (Kotlin's listOf). */
public final class ListUtils2 {
    private ListUtils2() {
    }

    public static List listOf(Object[] elements) {
        return CollectionsKt.listOf(elements);
    }
}
