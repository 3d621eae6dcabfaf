package j;

import java.io.File;
import java.util.List;

/** A path split into its root and its segments (Kotlin's FilePathComponents). */
public final class SplitPath {
    public final File root;
    public final List<File> segments;

    public SplitPath(File root, List<File> segments) {
        this.root = root;
        this.segments = segments;
    }
}
