package paths;

import java.io.File;

/**
 * Paths of the files a capture or a pick is written to.
 */
public class PathUtils {

    /**
     * The file to write a capture or pick of the given type to: the caller's output path itself,
     * since the caller reads the result back from that path; its folder is made when missing.
     */
    public static String buildFilePath(String outputPath, String mimeType) {
        File parent = new File(outputPath).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return outputPath;
    }
}
