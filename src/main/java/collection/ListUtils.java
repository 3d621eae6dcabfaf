package collection;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** List functions, handed on to Kotlin's CollectionsKt. */
public final class ListUtils {
    private ListUtils() {
    }

    public static Object getOrNull(List list, int index) {
        return CollectionsKt.getOrNull(list, index);
    }
}
