/*
 * Stateless single-instance predicate over Strings that returns true when the text holds a
 * non-whitespace character and false when it is empty or only whitespace.
 */
package app.transfer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class NonBlankCheck extends Lambda implements Function1 {
    public static final NonBlankCheck INSTANCE = new NonBlankCheck();

    public NonBlankCheck() {
        super(1);
    }

    @Override
    public final Object invoke(Object p0) {
        String it = (String) p0;
        // A null argument throws here instead of returning false.
        Intrinsics.checkNotNullParameter(it, "p0");
        return !StringsKt.isBlank(it);
    }
}
