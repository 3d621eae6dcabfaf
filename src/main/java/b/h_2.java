package b;

import kotlin.Unit;

/** Holds the Unit value that function objects return when they have nothing to return. */
public final class h_2 {
    public static final Unit a = Unit.INSTANCE;

    private h_2() {
    }
}
