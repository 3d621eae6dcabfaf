package collections;

import java.util.AbstractCollection;

/** Base of a read-only collection (Kotlin's AbstractCollection). */
public abstract class CollectionBase<E> extends AbstractCollection<E> {
}
