package callbacks;

import kotlin.jvm.functions.Function1;

/**
 * A one-argument function written as transform(Object); invoke(Object) hands on to it.
 */
public interface FavoriteSaveCallback extends Function1<Object, Object> {
    Object transform(Object obj);

    @Override
    default Object invoke(Object obj) {
        return transform(obj);
    }
}
