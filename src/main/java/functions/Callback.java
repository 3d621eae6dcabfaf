package functions;

/**
 * A no-argument function written as invoke(); call() and a() are the same call. It is also an
 * l.a_2, and so a Kotlin Function0.
 */
public interface Callback extends l.a_2 {
    @Override
    Object invoke();

    @Override
    default Object a() {
        return invoke();
    }

    default Object call() {
        return invoke();
    }
}
