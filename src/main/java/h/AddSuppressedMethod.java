package h;

import java.lang.reflect.Method;

/** Throwable.addSuppressed found by reflection, or null where the platform has none. */
public final class AddSuppressedMethod {
    public static final Method method = find();

    private AddSuppressedMethod() {
    }

    private static Method find() {
        try {
            return Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (Throwable th) {
            return null;
        }
    }
}
