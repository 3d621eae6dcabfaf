package app.transfer;

import kotlin.jvm.internal.Intrinsics;

/**
 * Returns the negation of r.g_2.d0 for the given string.
 */
public final class NotBlankPredicate extends m.d implements l.l_2 {

    public static final NotBlankPredicate INSTANCE = new NotBlankPredicate();

    @Override
    public final Object a(Object obj) {
        String p0 = (String) obj;
        Intrinsics.checkNotNullParameter(p0, "p0");
        return !r.g_2.d0(p0);
    }
}
