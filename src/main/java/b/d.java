package b;

/** Result helpers. */
public final class d {
    private d() {
    }

    /** The exception of a failure value, null for any other value. */
    public static Throwable a(Object value) {
        return Failure.exceptionOf(value);
    }
}
