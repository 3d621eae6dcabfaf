package b;

/**
 * A failure value; the failure names result.Failure, base.Failure, core.Failure,
 * core.FailureValue and result.ThrowableWrapper are this same kind.
 */
public class c_2 extends Failure {
    public c_2(Throwable exception) {
        super(exception);
    }
}
