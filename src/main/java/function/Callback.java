package function;

import kotlin.jvm.functions.Function0;

/**
 * A no-argument function written as get(); invoke() hands on to it.
 */
public interface Callback extends Function0<Object> {
    Object get();

    @Override
    default Object invoke() {
        return get();
    }
}
