/*
 * Static string helpers: a small hash combiner, root-style lower-casing with null checks, and
 * showing a string resource as a toast.
 */
package app.transfer;

import cn.drasazo.android.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.Locale;

public abstract class TextUtils2 {
    public static int combineHash(String hashCode, int multiplier, int seed) {
        // Example: multiplier 1 and seed 31 give (hash + 1) * 31; int overflow wraps silently.
        return (hashCode.hashCode() + multiplier) * seed;
    }

    public static String toLowerCaseIn(Locale checkedLocale, String localeName, String then, Locale locale, String expression) {
        // Only checkedLocale is null-checked, while the lower-casing uses locale; DownloadsIndex
        // passes the same locale for both.
        Intrinsics.checkNotNullExpressionValue(checkedLocale, localeName);
        String lowercase = then.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowercase, expression);
        return lowercase;
    }

    public static void showStringResource(int resId, MainActivity activity, String expression) {
        String string = activity.getString(resId);
        Intrinsics.checkNotNullExpressionValue(string, expression);
        activity.showToast(string);
    }
}
