package ranges;

import kotlin.ranges.IntProgression;

/** An arithmetic progression of ints from first to last (reached exactly) by step. */
public class IndexProgression {
    public final int first;
    public final int last;
    public final int step;

    public IndexProgression(int start, int endInclusive, int step) {
        this.first = start;
        this.last = IntProgression.Companion.fromClosedRange(start, endInclusive, step).getLast();
        this.step = step;
    }
}
