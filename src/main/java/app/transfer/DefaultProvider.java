package app.transfer;

import function.Callback;
import result.Done;

// Callback that does nothing but return Done.
public final class DefaultProvider implements Callback {
    @Override
    public Done get() {
        return Done.INSTANCE;
    }
}
