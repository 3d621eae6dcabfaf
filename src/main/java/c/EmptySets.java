package c;

import java.util.Set;

import kotlin.collections.SetsKt;

/** The shared read-only empty set (Kotlin's emptySet()). */
public final class EmptySets {
    public static final Set INSTANCE = SetsKt.emptySet();

    private EmptySets() {
    }
}
