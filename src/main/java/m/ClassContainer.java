package m;

/** A class reference backed by a Java class. */
public interface ClassContainer {
    Class getJavaClass();
}
