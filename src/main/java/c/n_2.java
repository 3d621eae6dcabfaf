package c;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/** List functions, handed on to Kotlin's CollectionsKt. */
public final class n_2 {
    private n_2() {
    }

    /** Removes every element for which predicate gives true; true when any was removed. */
    public static boolean W(List list, Function1 predicate) {
        return CollectionsKt.removeAll(list, predicate);
    }
}
