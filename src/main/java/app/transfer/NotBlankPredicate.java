/*
 * A Kotlin function reference to StringsKt.isNotBlank that can be passed wherever a Function1 over
 * strings is expected. INSTANCE is a shared instance.
 */
package app.transfer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Returns the negation of isBlank for the given string.
 */
public final class NotBlankPredicate extends FunctionReferenceImpl implements Function1 {

    public static final NotBlankPredicate INSTANCE = new NotBlankPredicate();

    public NotBlankPredicate() {
        super(1, StringsKt.class, "isNotBlank", "isNotBlank(Ljava/lang/CharSequence;)Z", 1);
    }

    @Override
    public final Object invoke(Object obj) {
        String p0 = (String) obj;
        // A null argument fails here with Kotlin's null-parameter exception instead of returning a
        // value.
        Intrinsics.checkNotNullParameter(p0, "p0");
        return !StringsKt.isBlank(p0);
    }
}
