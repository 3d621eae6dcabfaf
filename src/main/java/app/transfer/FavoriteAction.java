/*
 * A callback that takes a single argument whose meaning depends on kind. Kind 0 renames the
 * FavoriteDevice given as payload. Kind 1 appends a new FavoriteDevice built from a
 * FavoriteIdentity payload under the confirmed alias. Both then sort activity.favoriteDevices,
 * save it, refresh the favorites view and show a toast, in that order, so the list is sorted
 * before it is saved. Any other kind treats the payload as a list of TransferItemDetail and
 * returns a Boolean saying whether the argument clashes with one of them.
 */
package app.transfer;

import cn.drasazo.android.MainActivity;

import com.adehehe.fling.R;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FavoriteAction implements Function1 {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;

    @Override
    public final Object invoke(Object confirmedAlias) {
        Unit success = Unit.INSTANCE;
        MainActivity activity = this.activity;
        Object payload = this.payload;
        switch (kind) {
            case 0:
                String name = (String) confirmedAlias;
                // The name must be non-null. The alias is then changed in place, so the entry
                // already in favoriteDevices is updated without being re-added.
                Intrinsics.checkNotNullParameter(name, "name");
                ((FavoriteDevice) payload).alias = name;
                ArrayList<FavoriteDevice> favoriteDevices = activity.favoriteDevices;
                // A list of zero or one entry is already in order, so sorting is skipped.
                if (favoriteDevices.size() > 1) {
                    CollectionsKt.sortWith(favoriteDevices, new ItemComparator(5));
                }
                activity.saveFavoriteDevices();
                activity.refreshFavoriteDevices();
                String string = activity.getString(R.string.favorite_name_updated);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                activity.showToast(string);
                return success;
            case 1:
                String confirmedAlias2 = (String) confirmedAlias;
                Intrinsics.checkNotNullParameter(confirmedAlias2, "confirmedAlias");
                ArrayList<FavoriteDevice> favoriteDevices2 = activity.favoriteDevices;
                FavoriteIdentity favoriteIdentity = (FavoriteIdentity) payload;
                // Code, endpointId, ticket and online are copied from the identity, while the
                // alias is the user-confirmed name.
                favoriteDevices2.add(new FavoriteDevice(favoriteIdentity.code, favoriteIdentity.endpointId, confirmedAlias2, favoriteIdentity.ticket, favoriteIdentity.online, 32));
                ArrayList<FavoriteDevice> favoriteDevices3 = activity.favoriteDevices;
                if (favoriteDevices3.size() > 1) {
                    CollectionsKt.sortWith(favoriteDevices3, new ItemComparator(1));
                }
                activity.saveFavoriteDevices();
                activity.refreshFavoriteDevices();
                String string2 = activity.getString(R.string.favorite_device_added);
                Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                activity.showToast(string2);
                return success;
            default:
                // Tells whether the name is already used by an item's path or display name
                String item = (String) confirmedAlias;
                Intrinsics.checkNotNullParameter(item, "item");
                List list = (List) payload;
                // An empty list returns false at once. Otherwise the first detail whose normalized
                // relativePath, or non-blank normalized displayName, equals the normalized
                // argument returns true. A blank displayName is never compared, so only its path
                // can match.
                boolean z = true;
                if (!list.isEmpty()) {
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        TransferItemDetail transferItemDetail = (TransferItemDetail) it.next();
                        String relativePath = transferItemDetail.relativePath;
                        activity.getClass();
                        if (!MainActivity.normalizePath(relativePath).equals(MainActivity.normalizePath(item)) && (StringsKt.isBlank(transferItemDetail.displayName) || !MainActivity.normalizePath(transferItemDetail.displayName).equals(MainActivity.normalizePath(item)))) {
                            continue;
                        }
                        return Boolean.valueOf(z);
                    }
                }
                z = false;
                return Boolean.valueOf(z);
        }
    }

    public FavoriteAction(int i, MainActivity mainActivity, Object obj) {
        this.kind = i;
        this.activity = mainActivity;
        this.payload = obj;
    }

    /**
     * Always builds kind 1, the add-favorite action.
     */
    public FavoriteAction(MainActivity mainActivity, FavoriteIdentity favoriteIdentity) {
        this.kind = 1;
        this.activity = mainActivity;
        this.payload = favoriteIdentity;
    }
}
