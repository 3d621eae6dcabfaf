/*
 * Zero-argument function that returns the boolean captured at construction, boxed, on every call.
 */
package app.transfer;

import cn.drasazo.android.MainActivity;
import kotlin.jvm.functions.Function0;

public final class ConstantSupplier implements Function0 {
    public final boolean value;

    public ConstantSupplier(boolean value) {
        this.value = value;
    }

    @Override
    public final Object invoke() {
        return this.value;
    }
}
