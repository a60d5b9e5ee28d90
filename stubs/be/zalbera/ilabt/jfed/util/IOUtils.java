// A small replacement for the maker's library, which can't be had: only what the origins service calls.
package be.zalbera.ilabt.jfed.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class IOUtils {
    public static String fileToString(String filename) throws IOException {
        return Files.readString(Path.of(filename));
    }
}
