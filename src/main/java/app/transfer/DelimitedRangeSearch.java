/*
 * Groups several small Kotlin function objects in one class, and kind plus the captured arg pick
 * the behaviour. With one argument it compares a device's identifier with a captured device or
 * code, or renders one element when a collection is turned into text. With two arguments it scans
 * text from a start index for the earliest delimiter, taken from a char array or from a list of
 * strings. It returns a Pair of match index and match length, or null when nothing is found.
 */
package app.transfer;

import kotlin.collections.AbstractCollection;
import kotlin.Pair;
import cn.drasazo.android.MainActivity;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class DelimitedRangeSearch implements Function1, Function2 {
    /**
     * Its type depends on kind and on which invoke is called. The one-argument form takes a
     * FavoriteDevice (0), a String code (1) or a collection. The two-argument form takes a char
     * array (3) or a list of String delimiters. Any other type fails with a ClassCastException.
     */
    public final Object arg;
    /**
     * Both invoke methods read this same number with their own meanings, so kind 3 falls to the
     * collection branch of the one-argument form.
     */
    public final int kind;

    public DelimitedRangeSearch(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public Object invoke(Object p0) {
        Object arg = this.arg;
        switch (kind) {
            case 0:
                {
                    FavoriteDevice device = (FavoriteDevice) p0;
                    Intrinsics.checkNotNullParameter(device, "it");
                    // The two endpointId values are compared with null-safe equality.
                    return Intrinsics.areEqual(device.endpointId, ((FavoriteDevice) arg).endpointId);
                }
            case 1:
                {
                    DiscoveredDevice device = (DiscoveredDevice) p0;
                    Intrinsics.checkNotNullParameter(device, "it");
                    // True only when the device's pairing code equals the captured String,
                    // compared null-safely.
                    return Intrinsics.areEqual(device.pairingCode, (String) arg);
                }
            default:
                // The check is by identity, so a collection that contains itself prints a
                // placeholder instead of calling its own toString again, which would recurse
                // without end.
                return p0 == ((AbstractCollection) arg) ? "(this Collection)" : String.valueOf(p0);
        }
    }

    // Finds the next delimiter at or after the start index; returns (index, length) or null.
    @Override
    public Object invoke(Object input, Object start) {
        switch (this.kind) {
            // Char delimiters always match exactly one character, so any result here has length 1.
            case 3:
                {
                    CharSequence charSequence = (CharSequence) input;
                    int intValue = (Integer) start;
                    Intrinsics.checkNotNullParameter(charSequence, "$this$DelimitedRangesSequence");
                    char[] delimiters = (char[]) arg;
                    Intrinsics.checkNotNullParameter(charSequence, "<this>");
                    search: {
                        // With one delimiter and a String input, String.indexOf does the scan. For
                        // example, "a,b" with [','] from 0 gives index 1 and the Pair (1, 1).
                        if (delimiters.length == 1 && charSequence instanceof String) {
                            int length = delimiters.length;
                            if (length == 0) {
                                throw new NoSuchElementException("Array is empty.");
                            }
                            if (length != 1) {
                                throw new IllegalArgumentException("Array has more than one element.");
                            }
                            char delimiter = delimiters[0];
                            intValue = ((String) charSequence).indexOf(delimiter, intValue);
                        } else {
                            // A negative start is clamped to 0, and a start past the last index
                            // skips the scan and ends as a miss.
                            if (intValue < 0) {
                                intValue = 0;
                            }
                            int lastIndex = StringsKt.getLastIndex(charSequence);
                            if (intValue <= lastIndex) {
                                while (true) {
                                    char charAt = charSequence.charAt(intValue);
                                    for (char delimiter : delimiters) {
                                        // The first array delimiter equal to this character ends
                                        // the scan through the labelled break, leaving intValue at
                                        // the match. For example, "a,b;c" with [',', ';'] from 2
                                        // checks 'b', stops at ';' and yields (3, 1).
                                        if (LanHelper.equalsChar(delimiter, charAt, false)) {
                                            break search;
                                        }
                                    }
                                    if (intValue == lastIndex) {
                                        break;
                                    }
                                    intValue++;
                                }
                            }
                            // Reached only when the scan passed the last index without a match, or
                            // never started.
                            intValue = -1;
                        }
                    }
                    // Both search paths report a miss as -1, which becomes null.
                    if (intValue < 0) {
                        return null;
                    }
                    return new Pair(intValue, 1);
                }
            default:
                {
                    CharSequence charSequence2 = (CharSequence) input;
                    int intValue = (Integer) start;
                    Intrinsics.checkNotNullParameter(charSequence2, "$this$DelimitedRangesSequence");
                    List collection = (List) arg;
                    // The list size picks the search path. An empty list goes to the general scan,
                    // where no position ever matches, so the result is null.
                    int size = collection.size();
                    Pair result = null;
                    Pair match;
                    search: {
                        // A single delimiter uses indexOf instead of testing each
                        // position.
                        if (size == 1) {
                            String delimiter = (String) CollectionsKt.first(collection);
                            // Case-sensitive search for the single delimiter, starting at the
                            // start index.
                            int intValue2 = StringsKt.indexOf(charSequence2, delimiter, intValue, false);
                            if (intValue2 >= 0) {
                                match = new Pair(intValue2, delimiter);
                            } else {
                                match = null;
                            }
                        } else {
                            // The start is clamped at 0, and the range runs to length(), one past
                            // the last index.
                            IntProgression intProgression = new IntRange(intValue = intValue < 0 ? 0 : intValue, charSequence2.length());
                            // Strings use the String regionMatches; any other CharSequence uses
                            // the CharSequence regionMatches.
                            boolean z = charSequence2 instanceof String;
                            int end = intProgression.getLast();
                            if (z) {
                                if (intValue <= end) {
                                    while (true) {
                                        // At each position the delimiters are tried in list order,
                                        // and the first one that matches wins even if a longer one
                                        // also matches. For example, ["=", "=>"] on "a=>b" from 0
                                        // gives (1, 1).
                                        Iterator it = collection.iterator();
                                        Object next;
                                        String str;
                                        do {
                                            if (!it.hasNext()) {
                                                next = null;
                                                break;
                                            }
                                            next = it.next();
                                            str = (String) next;
                                        } while (!StringsKt.regionMatches(str, 0, (String) charSequence2, intValue, str.length(), false));
                                        String str2 = (String) next;
                                        // Null means no delimiter matched at this position, so the
                                        // scan moves one step right unless it has reached the end.
                                        if (str2 != null) {
                                            match = new Pair(intValue, str2);
                                            break search;
                                        }
                                        if (intValue == end) {
                                            break;
                                        }
                                        intValue++;
                                    }
                                    match = null;
                                } else {
                                    match = null;
                                }
                            } else if (intValue <= end) {
                                // Same position-by-position scan as the String branch, with the
                                // same ordering and end rules.
                                while (true) {
                                    Iterator it2 = collection.iterator();
                                    Object next2;
                                    String str3;
                                    do {
                                        if (!it2.hasNext()) {
                                            next2 = null;
                                            break;
                                        }
                                        next2 = it2.next();
                                        str3 = (String) next2;
                                    } while (!StringsKt.regionMatches(str3, 0, charSequence2, intValue, str3.length(), false));
                                    String str4 = (String) next2;
                                    if (str4 != null) {
                                        match = new Pair(intValue, str4);
                                        break search;
                                    }
                                    if (intValue == end) {
                                        break;
                                    }
                                    intValue++;
                                }
                                match = null;
                            } else {
                                match = null;
                            }
                        }
                    }
                    // The matched delimiter is replaced by its length, so "key=>v" with ["=>"]
                    // from 0 gives (3, "=>") and then (3, 2).
                    if (match != null) {
                        result = new Pair(match.getFirst(), ((String) match.getSecond()).length());
                    }
                    return result;
                }
        }
    }
}
