package rules;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

import sequence.SplitSequence;

/** The elements of source for which predicate gives sendWhen: the same sequence as SplitSequence. */
public final class RuleResult extends SplitSequence {
    public RuleResult(Sequence source, boolean sendWhen, Function1 predicate) {
        super(source, sendWhen, predicate);
    }
}
