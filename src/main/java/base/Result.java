package base;

/**
 * A box around an outcome that is either a plain value or a failure (b.Failure).
 */
public final class Result {
    public final Object value;

    public Result(Object value) {
        this.value = value;
    }

    /** The exception of a failure value, null for any other value. */
    public static Throwable exceptionOf(Object value) {
        return b.Failure.exceptionOf(value);
    }
}
