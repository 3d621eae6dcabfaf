package core;

/** A failure value (see b.Failure); one kind with the other failure names. */
public final class FailureValue extends b.Failure {
    public FailureValue(Throwable exception) {
        super(exception);
    }
}
