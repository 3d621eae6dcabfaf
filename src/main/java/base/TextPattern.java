package base;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import text.MatchHolder;

/** A compiled regular expression (Kotlin's Regex). */
public final class TextPattern {
    public final Pattern nativePattern;

    public TextPattern(String pattern) {
        this.nativePattern = Pattern.compile(pattern);
    }

    /** The first match in input, or null when there is none. */
    public static MatchHolder find(TextPattern pattern, CharSequence input) {
        Matcher matcher = pattern.nativePattern.matcher(input);
        return matcher.find(0) ? new MatchHolder(matcher) : null;
    }
}
