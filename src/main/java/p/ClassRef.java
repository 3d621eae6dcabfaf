package p;

/** A reference to a class (Kotlin's KClass). */
public interface ClassRef {
}
