/*
 * Comparator whose kind picks both the element type and the sort key, with every key handed to
 * LanHelper.compareValues. Kind 0 orders discovered devices by name, and kinds 1, 3 and any
 * unlisted value order favorite devices by alias. Kind 2 orders transfer item details by whether
 * they are text, and kind 4 orders history records by start time.
 */
package app.transfer;

import java.util.Comparator;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class ItemComparator implements Comparator {
    /**
     * Must match the element type of the list being sorted, because each case casts both arguments
     * without checking.
     */
    public final int kind;

    public ItemComparator(int i2) {
        super();
        this.kind = i2;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // Names and aliases are lowercased with Locale.ROOT, so the comparison ignores
                // case and does not change with the device's language settings.
                String deviceName = ((DiscoveredDevice) obj).deviceName;
                Locale locale0 = Locale.ROOT;
                String strToLowerCase = deviceName.toLowerCase(locale0);
                Intrinsics.checkNotNullExpressionValue(strToLowerCase, "toLowerCase(...)");
                String strToLowerCase2 = ((DiscoveredDevice) obj2).deviceName.toLowerCase(locale0);
                Intrinsics.checkNotNullExpressionValue(strToLowerCase2, "toLowerCase(...)");
                return LanHelper.compareValues(strToLowerCase, strToLowerCase2);
            case 1:
                FavoriteDevice favoriteDevice = (FavoriteDevice) obj;
                FavoriteDevice favoriteDevice2 = (FavoriteDevice) obj2;
                Locale locale = Locale.ROOT;
                Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
                String strToLowerCase3 = favoriteDevice.alias.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(strToLowerCase3, "toLowerCase(...)");
                Locale locale2 = Locale.ROOT;
                Intrinsics.checkNotNullExpressionValue(locale2, "ROOT");
                String strToLowerCase4 = favoriteDevice2.alias.toLowerCase(locale2);
                Intrinsics.checkNotNullExpressionValue(strToLowerCase4, "toLowerCase(...)");
                return LanHelper.compareValues(strToLowerCase3, strToLowerCase4);
            case 2:
                // Maps kind "text" to 0 and every other kind, null included, to 1. Under an
                // ascending comparison, text items therefore sort ahead of the rest, and items
                // within each group compare as equal.
                return LanHelper.compareValues(!Intrinsics.areEqual(((TransferItemDetail) obj).kind, "text") ? 1 : 0, !Intrinsics.areEqual(((TransferItemDetail) obj2).kind, "text") ? 1 : 0);
            case 3:
                FavoriteDevice favoriteDevice3 = (FavoriteDevice) obj;
                FavoriteDevice favoriteDevice4 = (FavoriteDevice) obj2;
                Locale locale3 = Locale.ROOT;
                Intrinsics.checkNotNullExpressionValue(locale3, "ROOT");
                String strToLowerCase5 = favoriteDevice3.alias.toLowerCase(locale3);
                Intrinsics.checkNotNullExpressionValue(strToLowerCase5, "toLowerCase(...)");
                Locale locale4 = Locale.ROOT;
                Intrinsics.checkNotNullExpressionValue(locale4, "ROOT");
                String strToLowerCase6 = favoriteDevice4.alias.toLowerCase(locale4);
                Intrinsics.checkNotNullExpressionValue(strToLowerCase6, "toLowerCase(...)");
                return LanHelper.compareValues(strToLowerCase5, strToLowerCase6);
            case 4:
                // Compares the startedAt values directly, with no tie-breaker for equal start
                // times.
                return LanHelper.compareValues(((HistoryRecord) obj).startedAt, ((HistoryRecord) obj2).startedAt);
            default:
                FavoriteDevice favoriteDevice5 = (FavoriteDevice) obj;
                FavoriteDevice favoriteDevice6 = (FavoriteDevice) obj2;
                Locale locale5 = Locale.ROOT;
                Intrinsics.checkNotNullExpressionValue(locale5, "ROOT");
                String strToLowerCase7 = favoriteDevice5.alias.toLowerCase(locale5);
                Intrinsics.checkNotNullExpressionValue(strToLowerCase7, "toLowerCase(...)");
                Locale locale6 = Locale.ROOT;
                Intrinsics.checkNotNullExpressionValue(locale6, "ROOT");
                String strToLowerCase8 = favoriteDevice6.alias.toLowerCase(locale6);
                Intrinsics.checkNotNullExpressionValue(strToLowerCase8, "toLowerCase(...)");
                return LanHelper.compareValues(strToLowerCase7, strToLowerCase8);
        }
    }
}
