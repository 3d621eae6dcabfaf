package c;

import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;

/** List functions, handed on to Kotlin's CollectionsKt. */
public final class ListUtils {
    private ListUtils() {
    }

    public static List sortedWith(Iterable iterable, Comparator comparator) {
        return CollectionsKt.sortedWith(iterable, comparator);
    }
}
