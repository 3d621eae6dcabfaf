package functions;

/**
 * A one-argument function written as apply(Object). It is also an l.l_2 (and so a Kotlin
 * Function1), so it can be handed to whatever takes either.
 */
public interface FavoriteSaveCallback extends l.l_2 {
    Object apply(Object obj);

    @Override
    default Object a(Object obj) {
        return apply(obj);
    }
}
