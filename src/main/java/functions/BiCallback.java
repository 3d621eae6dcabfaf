package functions;

import kotlin.jvm.functions.Function2;

/**
 * A two-argument function written as apply(Object, Object); invoke hands on to it.
 */
public interface BiCallback extends Function2<Object, Object, Object> {
    Object apply(Object first, Object second);

    @Override
    default Object invoke(Object first, Object second) {
        return apply(first, second);
    }
}
