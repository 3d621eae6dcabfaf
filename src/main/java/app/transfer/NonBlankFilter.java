package app.transfer;

import kotlin.jvm.internal.Intrinsics;
import runtime.LambdaBase;
import functions.FavoriteSaveCallback;
import text.StringUtils;

/**
 * Keeps only strings that contain at least one non-blank character.
 */
public final class NonBlankFilter extends LambdaBase implements FavoriteSaveCallback {
    public static final NonBlankFilter INSTANCE = new NonBlankFilter();

    @Override
    public final Object apply(Object p0) {
        String it = (String) p0;
        Intrinsics.checkNotNullParameter(it, "p0");
        return !StringUtils.isBlank(it);
    }
}
