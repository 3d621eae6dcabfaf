package pairs;

/** A pair: an index and the value found there (Kotlin's Pair). */
public final class Candidate {
    public final Object index;
    public final Object value;

    public Candidate(Object index, Object value) {
        this.index = index;
        this.value = value;
    }

    @Override
    public String toString() {
        return "(" + index + ", " + value + ")";
    }
}
