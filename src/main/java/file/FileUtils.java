package file;

/** File functions: the same helper as j.FileUtils, under the name TransferEventLoop uses. */
public final class FileUtils extends j.FileUtils {
    private FileUtils() {
    }
}
