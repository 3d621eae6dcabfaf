package internal;

/** The one-slot box of runtime.DialogHolder (value). */
public class DialogHolder extends runtime.DialogHolder {
    public DialogHolder(int kind) {
        super(kind);
    }
}
