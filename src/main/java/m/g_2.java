package m;

/**
 * The one-slot box of runtime.DialogHolder (value). It is also an internal and a support
 * DialogHolder, so one box can be handed to any holder-taking class.
 */
public class g_2 extends support.DialogHolder {
    public g_2(int kind) {
        super(kind);
    }
}
