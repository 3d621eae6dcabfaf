package app.transfer;

import kotlin.jvm.internal.Intrinsics;
import runtime.LambdaBase;
import functions.FavoriteSaveCallback;
import text.StringUtils;

/**
 * Returns true only for strings that have a non-blank character.
 */
public final class NonBlankCheck extends LambdaBase implements FavoriteSaveCallback {
    public static final NonBlankCheck INSTANCE = new NonBlankCheck();

    @Override
    public final Object apply(Object p0) {
        String it = (String) p0;
        Intrinsics.checkNotNullParameter(it, "p0");
        return !StringUtils.isBlank(it);
    }
}
