package collections;

import java.util.AbstractList;

/** A fixed-size list view of an array, for copying it into a mutable list. */
public final class ArrayAsList extends AbstractList<Object> {
    public final Object[] values;

    public ArrayAsList(Object[] values) {
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public int size() {
        return values.length;
    }
}
