package l;

import kotlin.jvm.functions.Function0;

/**
 * A no-argument function whose body is written as a(); invoke() hands on to it, so it can go
 * wherever a Kotlin () -> Any is taken.
 */
public interface a_2 extends Function0<Object> {
    Object a();

    @Override
    default Object invoke() {
        return a();
    }
}
