package i;

/** The Android SDK level this runs on, or null when it cannot be read. */
public final class SdkLevel {
    public static final Integer value = read();

    private SdkLevel() {
    }

    private static Integer read() {
        try {
            return android.os.Build.VERSION.SDK_INT;
        } catch (Throwable th) {
            return null;
        }
    }
}
