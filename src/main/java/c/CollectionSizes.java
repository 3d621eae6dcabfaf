package c;

import java.util.Collection;

/** The size of a collection, or 10 for any other iterable (a capacity guess). */
public final class CollectionSizes {
    private CollectionSizes() {
    }

    public static int sizeOrDefault(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
