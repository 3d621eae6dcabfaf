package l;

import kotlin.jvm.functions.Function1;

/**
 * A one-argument function whose body is written as a(Object); invoke(Object) hands on to it.
 */
public interface l_2 extends Function1<Object, Object> {
    Object a(Object obj);

    @Override
    default Object invoke(Object obj) {
        return a(obj);
    }
}
