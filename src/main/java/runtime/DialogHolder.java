package runtime;

import java.util.regex.Pattern;

/**
 * A box with one mutable slot, value, through which objects built earlier (button handlers, popup
 * rows) reach a dialog, popup or view created later. support.DialogHolder and internal.DialogHolder
 * are this same box. Kind 1 starts out holding the pattern of what the transfer log
 * must not keep (see REDACTION); every other kind starts empty.
 */
public class DialogHolder implements java.io.Serializable {
    /**
     * "fn1." tickets, and the value after a token or code key (tab, ':' or '=' separated, quoted
     * or not).
     */
    public static final String REDACTION =
            "fn1\\.[A-Za-z0-9_\\-]+|(?i)(?:token|code)[\"']?\\s*[:=\\t]\\s*[\"']?[A-Za-z0-9_.\\-]+";

    public Object value;

    public DialogHolder(int kind) {
        if (kind == 1) {
            value = Pattern.compile(REDACTION);
        }
    }
}
