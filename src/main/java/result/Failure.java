package result;

/** A failure value (see b.Failure); one kind with the other failure names. */
public final class Failure extends b.Failure {
    public Failure(Throwable exception) {
        super(exception);
    }
}
