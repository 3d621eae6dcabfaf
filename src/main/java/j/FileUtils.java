package j;

import java.io.File;

import kotlin.io.FilesKt;

/** File functions, handed on to Kotlin's FilesKt. */
public class FileUtils {
    protected FileUtils() {
    }

    /** Deletes the file or the whole folder; true when all of it is gone. */
    public static boolean deleteRecursively(File file) {
        return FilesKt.deleteRecursively(file);
    }

    /** file relative to base; throws IllegalArgumentException when they have different roots. */
    public static File relativeTo(File file, File base) {
        return FilesKt.relativeTo(file, base);
    }

    /** The path with '/' as separator on every platform. */
    public static String toSlashPath(File file) {
        return FilesKt.getInvariantSeparatorsPath(file);
    }
}
