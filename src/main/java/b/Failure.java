package b;

import java.io.Serializable;

/**
 * The failed outcome of a computation that otherwise yields a plain value (as kotlin.Result keeps
 * it): exception is what was thrown. Every failure value in the app is one of these (the other
 * failure names extend it), so one instanceof test finds them all.
 */
public class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Failure && java.util.Objects.equals(exception, ((Failure) other).exception);
    }

    @Override
    public int hashCode() {
        return exception.hashCode();
    }

    @Override
    public String toString() {
        return "Failure(" + exception + ")";
    }

    /** The exception of a failure value, null for any other value. */
    public static Throwable exceptionOf(Object value) {
        return value instanceof Failure ? ((Failure) value).exception : null;
    }
}
