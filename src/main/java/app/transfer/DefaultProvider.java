package app.transfer;

import function.Callback;
import kotlin.Unit;

// Callback that does nothing but return Unit.
public final class DefaultProvider implements Callback {
    @Override
    public Unit get() {
        return Unit.INSTANCE;
    }
}
