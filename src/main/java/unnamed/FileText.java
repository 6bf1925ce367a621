package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Utility methods for reading and writing text files.
 */
public class FileText {

    /**
     * Reads all text from the specified file using the specified charset.
     * @throws IOException when an I/O error occurs
     */
    public static String readText(File file, String charsetName) throws IOException {
        // try-with-resources closes the reader, and with it the file stream, even when reading
        // fails.
        try (Reader reader = IoUtils.openReader(
                new BufferedInputStream(new FileInputStream(file)), charsetName)) {
            return IoUtils.readAll(reader);
        }
    }

    /**
     * Writes the specified string to a file using the specified charset,
     * preceded by a byte order mark where the charset has one.
     * @throws IOException when an I/O error occurs
     */
    public static void writeText(File file, String text, String charsetName)
            throws IOException {
        // This openWriter overload always writes a mark for UTF-8 and UTF-16 charsets. Closing the
        // writer flushes the buffered stream before the file closes.
        try (Writer writer = IoUtils.openWriter(
                new BufferedOutputStream(new FileOutputStream(file)), charsetName)) {
            writer.write(text);
        }
    }
}
