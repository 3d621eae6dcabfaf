/*
 * Builds direct share chooser targets from a JSON array of saved entries in the "fling_settings"
 * preferences. Each usable entry becomes a target that opens MainActivity and carries the entry's
 * id in an extra. An entry is used only when it has an id with the device prefix, a non-blank name
 * and a nonzero icon resource. Entries that fail any check are skipped.
 */
package cn.drasazo.android;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.chooser.ChooserTarget;
import android.service.chooser.ChooserTargetService;

import result.ThrowableWrapper;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.text.StringsKt;

public final class DirectShareTargetService extends ChooserTargetService {
    @Override
    public final List<ChooserTarget> onGetChooserTargets(ComponentName targetActivityName, IntentFilter matchedFilter) {
        List<ChooserTarget> targets = new ArrayList<>();
        // If nothing has been saved under this key, the chooser gets an empty list.
        String snap = getSharedPreferences("fling_settings", 0).getString("direct_share_targets_v1", null);
        if (snap == null) {
            return targets;
        }

        // A malformed stored list yields no targets instead of an error
        Object parsed;
        try {
            parsed = new JSONArray(snap);
        } catch (Throwable th) {
            parsed = new ThrowableWrapper(th);
        }
        // A parse failure is wrapped and then turned into null, so the block below is skipped.
        JSONArray arr = (JSONArray) (parsed instanceof ThrowableWrapper ? null : parsed);

        if (arr != null) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            // Without a ShortcutManager, the limit falls back to 5.
            final int maxShortcuts = shortcutManager != null ? shortcutManager.getMaxShortcutCountPerActivity() : 5;

            String packageName = getPackageName();
            String className = MainActivity.class.getName();
            final ComponentName targetName = new ComponentName(packageName, className);
            // Only the leading slots are examined, for example 8 entries with a limit of 4 gives
            // count 4. Invalid slots still use up this budget, so fewer targets than count may be
            // returned.
            int count = Math.min(arr.length(), Math.min(maxShortcuts, 5));
            for (int i = 0;  i < count; i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item != null) {
                    String id = item.optString("id");
                    Intrinsics.checkNotNull(id);
                    // Ids without the device prefix are dropped.
                    String id2 = StringsKt.startsWith(id, "fling-device-v1:", false) ? id : null;
                    if (id2 != null) {
                        String name = item.optString("name");
                        String str = StringsKt.isBlank(name) ? null : name;
                        if (str != null) {
                            int iconRes = item.optInt("iconRes", 0);
                            // 0 is the optInt default, so a missing or zero icon resource skips
                            // the entry.
                            if (iconRes != 0) {
                                final String shortcutId = id2;
                                Bundle extras = new Bundle();
                                extras.putString("cn.drasazo.android.extra.DIRECT_SHARE_TARGET_ID", shortcutId);
                                // If the icon or target cannot be built, only this entry is lost.
                                try {
                                    Icon icon = Icon.createWithResource(this, iconRes);
                                    // Earlier entries rank higher, never below 0.5
                                    float score = Math.max(0.5f, 1.0f - (i * 0.01f));
                                    // Since i stays below 5, the score runs from 1.0 down to 0.96;
                                    // i = 3 gives 0.97.
                                    targets.add(new ChooserTarget(str, icon, score, targetName, extras));
                                } catch (Throwable th2) {
                                }
                            }
                        }
                    }
                }
            }
        }
        return targets;
    }
}
