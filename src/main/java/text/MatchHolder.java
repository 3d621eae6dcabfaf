package text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/** One regex match: the matcher positioned on it. */
public final class MatchHolder {
    public final Matcher matcher;

    public MatchHolder(Matcher matcher) {
        this.matcher = matcher;
    }

    /** The whole match, then each group; a group that took no part is "". */
    public List<String> groupValues() {
        List<String> values = new ArrayList<>(matcher.groupCount() + 1);
        for (int group = 0; group <= matcher.groupCount(); group++) {
            String value = matcher.group(group);
            values.add(value == null ? "" : value);
        }
        return values;
    }
}
