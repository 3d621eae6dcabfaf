package support;

/** The one-slot box of runtime.DialogHolder (value). */
public class DialogHolder extends internal.DialogHolder {
    public DialogHolder(int kind) {
        super(kind);
    }
}
