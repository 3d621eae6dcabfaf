package runtime;

import kotlin.jvm.internal.Lambda;

/**
 * Base of a one-argument lambda object.
 */
public abstract class LambdaBase extends Lambda<Object> {
    public LambdaBase() {
        super(1);
    }
}
