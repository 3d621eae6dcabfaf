package core;

/** Result helpers. */
public final class Result {
    private Result() {
    }

    /** The exception of a failure value, null for any other value. */
    public static Throwable exceptionOrNull(Object value) {
        return b.Failure.exceptionOf(value);
    }
}
