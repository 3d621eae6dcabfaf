package collections;

import java.util.Iterator;

import kotlin.sequences.Sequence;
import kotlin.text.StringsKt;

/** The lines of a text, split at \r\n, \n or \r (Kotlin's lineSequence()). */
public final class TextRule implements Sequence<String> {
    public final int kind;
    public final CharSequence text;

    public TextRule(int kind, CharSequence text) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public Iterator<String> iterator() {
        return StringsKt.lineSequence(text).iterator();
    }
}
