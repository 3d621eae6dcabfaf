package m;

/**
 * Base of a function object made from a method reference; b_3 is the bound receiver (null when
 * unbound).
 */
public abstract class d {
    public final Object b_3;

    public d() {
        this.b_3 = null;
    }

    public d(Object receiver, Class owner, String name, String signature, int flags) {
        this.b_3 = receiver;
    }
}
