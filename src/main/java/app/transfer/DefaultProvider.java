package app.transfer;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

// Callback that does nothing but return Unit.
public final class DefaultProvider implements Function0 {
    @Override
    public Unit invoke() {
        return Unit.INSTANCE;
    }
}
