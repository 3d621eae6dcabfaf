/*
 * Shared predicate that accepts a String only when it holds at least one non-whitespace character,
 * so empty or whitespace-only text is rejected.
 */
package app.transfer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class NonBlankFilter extends Lambda implements Function1 {
    public static final NonBlankFilter INSTANCE = new NonBlankFilter();

    public NonBlankFilter() {
        super(1);
    }

    @Override
    public final Object invoke(Object p0) {
        String it = (String) p0;
        // Passing null throws rather than being filtered out.
        Intrinsics.checkNotNullParameter(it, "p0");
        return !StringsKt.isBlank(it);
    }
}
