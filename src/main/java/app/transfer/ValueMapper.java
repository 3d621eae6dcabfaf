/*
 * Function object whose kind picks a small mapping. Kinds 0, 4 and 5 format a byte as two hex
 * digits, and kinds 1 and 2 test a source item's kind. Kind 3 tests that a file is a regular file,
 * kind 6 tests that a string is not blank, and other kinds return the input unchanged.
 */
package app.transfer;

import cn.drasazo.android.MainActivity;
import cn.drasazo.android.TransferService;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ValueMapper implements Function1 {
    public final int kind;

    public ValueMapper(int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        boolean z;
        Object result;
        switch (this.kind) {
            case 0:
                Object[] objArr = new Object[1];
                byte byteValue = (Byte) obj;
                Locale locale = Locale.ROOT;
                // Masking with 0xff turns the signed byte into 0 to 255, so -1 formats as "ff" and
                // 10 as "0a". Without the mask, negative bytes would print as eight sign-extended
                // digits.
                objArr[0] = byteValue & 0xff;
                // Locale.ROOT keeps the hex digits ASCII whatever the device language is.
                result = String.format(locale, "%02x", Arrays.copyOf(objArr, 1));
                break;
            case 1:
                SourceItem sourceItem = (SourceItem) obj;
                Intrinsics.checkNotNullParameter(sourceItem, "it");
                result = Boolean.valueOf(Intrinsics.areEqual(sourceItem.kind, "text"));
                break;
            case 2:
                SourceItem sourceItem2 = (SourceItem) obj;
                Intrinsics.checkNotNullParameter(sourceItem2, "it");
                // True only for items that are neither text nor clipboard images.
                z = !(Intrinsics.areEqual(sourceItem2.kind, "text") || sourceItem2.isClipboardImage);
                result = Boolean.valueOf(z);
                break;
            case 3:
                File file = (File) obj;
                Intrinsics.checkNotNullParameter(file, "it");
                // False for directories and for paths that do not exist.
                result = Boolean.valueOf(file.isFile());
                break;
            case 4:
                Object[] objArr2 = new Object[1];
                byte byteValue2 = (Byte) obj;
                Locale locale2 = Locale.ROOT;
                objArr2[0] = byteValue2 & 0xff;
                result = String.format(locale2, "%02x", Arrays.copyOf(objArr2, 1));
                break;
            case 5:
                Object[] objArr3 = new Object[1];
                byte byteValue3 = (Byte) obj;
                boolean zFlag = TransferService.flag;
                Locale locale3 = Locale.ROOT;
                objArr3[0] = byteValue3 & 0xff;
                result = String.format(locale3, "%02x", Arrays.copyOf(objArr3, 1));
                break;
            case 6:
                String str = (String) obj;
                boolean zFlag2 = TransferService.flag;
                Intrinsics.checkNotNullParameter(str, "it");
                // True when the string has any non-whitespace character, so an empty or all-space
                // string gives false.
                result = Boolean.valueOf(StringsKt.isBlank(str) ^ true);
                break;
            default:
                result = obj;
                break;
        }
        return result;
    }
}
