package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** The shared read-only empty list (Kotlin's emptyList()). */
public final class EmptyListHolder {
    public static final List INSTANCE = CollectionsKt.emptyList();

    private EmptyListHolder() {
    }
}
