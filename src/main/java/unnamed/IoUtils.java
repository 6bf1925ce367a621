package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Utility methods for stream operations.
 */
public final class IoUtils {

    /**
     * Copies all data from the input stream to the output stream.
     * Returns the number of bytes copied.
     */
    public static int copy(InputStream input, OutputStream output) throws IOException {
        // The 32 KB buffer only sets the chunk size; any positive size copies the same bytes.
        byte[] buffer = new byte[32768];
        int totalBytes = 0;
        while (true) {
            int bytesRead = input.read(buffer);
            // The loop ends at end of stream (-1), and also on any read that returns 0 bytes.
            if (bytesRead <= 0) break;
            output.write(buffer, 0, bytesRead);
            totalBytes += bytesRead;
        }
        return totalBytes;
    }

    /**
     * Opens a writer for the output stream with the specified charset,
     * optionally writing a byte order mark for UTF-16LE, UTF-16BE and UTF-8.
     */
    public static Writer openWriter(OutputStream output, String charsetName,
                                     boolean writeBom) throws IOException {
        // BOM bytes go straight to the raw stream before the writer exists, so they are never
        // charset-encoded. A null charset writes no mark and uses the platform default.
        if (writeBom && charsetName != null) {
            if (charsetName.equalsIgnoreCase("UTF-16LE")) {
                output.write(0xFF);
                output.write(0xFE);
            } else if (charsetName.equalsIgnoreCase("UTF-16BE")) {
                output.write(0xFE);
                output.write(0xFF);
            } else if (charsetName.equalsIgnoreCase("UTF8")
                    || charsetName.equalsIgnoreCase("UTF-8")) {
                // Both spellings, "UTF8" and "UTF-8", get the three-byte mark EF BB BF.
                output.write(0xEF);
                output.write(0xBB);
                output.write(0xBF);
            }
        }
        return charsetName == null
                ? new OutputStreamWriter(output)
                : new OutputStreamWriter(output, charsetName);
    }

    /**
     * Opens a writer for the output stream using the specified charset
     * with a byte order mark.
     */
    public static Writer openWriter(OutputStream output, String charsetName)
            throws IOException {
        return openWriter(output, charsetName, true);
    }

    /**
     * Opens a reader for the input stream, using the charset named by a leading
     * byte order mark if present, otherwise the specified charset.
     */
    public static Reader openReader(InputStream input, String characterEncoding)
            throws IOException {
        // Pushback capacity 3 covers the longest mark, the three UTF-8 bytes, so non-mark bytes
        // can always be returned.
        PushbackInputStream stream = new PushbackInputStream(input, 3);
        byte[] buffer = new byte[3];
        // On empty input byteCount is -1, and both branches are skipped.
        int byteCount = stream.read(buffer);
        if (byteCount >= 2) {
            byte firstByte = buffer[0];
            if ((firstByte & 0xFF) == 0xFF && (buffer[1] & 0xFF) == 0xFE) {
                // Only the two mark bytes are consumed; a third byte already read is content and
                // goes back.
                if (byteCount > 2) stream.unread(buffer[2]);
                characterEncoding = "UTF-16LE";
            } else if ((firstByte & 0xFF) == 0xFE && (buffer[1] & 0xFF) == 0xFF) {
                if (byteCount > 2) stream.unread(buffer[2]);
                characterEncoding = "UTF-16BE";
            } else if (byteCount >= 3 && (firstByte & 0xFF) == 0xEF
                    && (buffer[1] & 0xFF) == 0xBB
                    && (buffer[2] & 0xFF) == 0xBF) {
                // All three bytes are the mark, so nothing is unread.
                characterEncoding = "UTF-8";
            } else {
                // No mark: every byte read goes back, so the reader sees the whole input.
                stream.unread(buffer, 0, byteCount);
            }
        } else if (byteCount > 0) {
            stream.unread(buffer, 0, byteCount);
        }
        // A detected mark overrides the caller's charset; null with no mark means the platform
        // default.
        return characterEncoding == null
                ? new InputStreamReader(stream)
                : new InputStreamReader(stream, characterEncoding);
    }

    /**
     * Reads all text from the reader.
     */
    public static String readAll(Reader reader) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        char[] charBuffer = new char[8192];
        while (true) {
            int charsRead = reader.read(charBuffer);
            // Only -1 ends the loop; a read of 0 chars appends nothing and the loop continues.
            if (charsRead < 0) break;
            stringBuilder.append(charBuffer, 0, charsRead);
        }
        return stringBuilder.toString();
    }

    /**
     * Reads all bytes from the input stream.
     */
    public static byte[] readBytes(InputStream input) throws IOException {
        // available() is only a sizing hint with a floor of 64; the buffer grows as needed.
        int availableBytes = input.available();
        int initialSize = availableBytes < 64 ? 64 : availableBytes;
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream(initialSize);
        copy(input, byteOutput);
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still works afterwards.
        byteOutput.close();
        return byteOutput.toByteArray();
    }

    /**
     * Reads text from the input stream using the specified charset.
     */
    public static String readString(InputStream input, String charsetName)
            throws IOException {
        Reader reader = openReader(input, charsetName);
        String textContent = readAll(reader);
        // Closing the reader also closes the caller's input stream.
        reader.close();
        return textContent;
    }
}
