package base;

/** A pair of a key and a value (Kotlin's Pair). */
public final class Candidate {
    public final Object key;
    public final Object value;

    public Candidate(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return "(" + key + ", " + value + ")";
    }
}
