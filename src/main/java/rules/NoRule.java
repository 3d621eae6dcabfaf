package rules;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/** The empty sequence (Kotlin's emptySequence()). */
public final class NoRule {
    public static final Sequence INSTANCE = SequencesKt.emptySequence();

    private NoRule() {
    }
}
