package app.transfer;

import cn.drasazo.android.MainActivity;
import functions.Callback;

/**
 * Always returns the same boolean, fixed when constructed.
 */
public final class ConstantSupplier implements Callback {
    public final boolean value;

    public ConstantSupplier(boolean value) {
        this.value = value;
    }

    @Override
    public final Object invoke() {
        String[] mimeTypes = MainActivity.imageMimeTypes;
        return this.value;
    }
}
