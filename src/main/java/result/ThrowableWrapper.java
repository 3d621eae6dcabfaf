package result;

/** A failure value (see b.Failure); one kind with the other failure names. */
public final class ThrowableWrapper extends b.Failure {
    public ThrowableWrapper(Throwable exception) {
        super(exception);
    }
}
