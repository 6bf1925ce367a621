/*
 * Byte and text stream helpers. getTextReader and createTextWriter mirror each other: the writer
 * puts a byte order mark before UTF-8 or UTF-16 text, and the reader strips such a mark and
 * switches to its charset, otherwise using enc. Of these helpers, only readText closes the stream
 * it is given.
 */
package com.quabefen.live4dresults.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.Writer;

public final class IOTools {

    public static int copyStream(InputStream in, OutputStream out) throws IOException {
        // Stops at end of stream or on a read of zero bytes, and returns the number of bytes
        // copied.
        byte[] buf = new byte[32768];
        int totalBytes =0;
        for(;;) {
            int bytesRead = in.read(buf);
            if (bytesRead <= 0) {
                break;
            }
            out.write(buf,0, bytesRead);
            totalBytes += bytesRead;
        }
        return totalBytes;
    }
    /** Detects a byte order mark and uses its charset, otherwise falls back to the given one. */
    public static Reader getTextReader(InputStream in, String enc) throws IOException {
        // A pushback capacity of 3 lets every peeked byte go back when no mark is found.
        PushbackInputStream pushbackStream = new PushbackInputStream(in, 3);
        byte[] buf = new byte[3];
        int read = pushbackStream.read(buf);
        if (read >= 2) {
            if (((buf[0] & 0xFF) == 0xFF) && ((buf[1] & 0xFF) == 0xFE)) {
                if (read > 2) {
                    // A UTF-16 mark is only two bytes, so any third peeked byte is real text and
                    // is pushed back.
                    pushbackStream.unread(buf[2]);
                }
                enc = "UTF-16LE";
            } else if (((buf[0] & 0xFF) == 0xFE) && ((buf[1] & 0xFF) == 0xFF)) {
                if (read > 2) {
                    pushbackStream.unread(buf[2]);
                }
                enc = "UTF-16BE";
            } else if (read >= 3 && ((buf[0] & 0xFF) == 0xEF) && ((buf[1] & 0xFF) == 0xBB) && ((buf[2] & 0xFF) == 0xBF)) {
                // All three bytes of the UTF-8 mark are dropped.
                enc = "UTF-8";
            } else {
                pushbackStream.unread(buf, 0, read);
            }
        } else {
            if (read > 0) {
                pushbackStream.unread(buf, 0, read);
            }
        }
        if (enc == null) {
            // When enc is null and no mark was found, the platform default charset is used.
            return new InputStreamReader(pushbackStream);
        } else {
            return new InputStreamReader(pushbackStream, enc);
        }
    }
    public static Writer createTextWriter(OutputStream out, String enc, boolean writeBOM) throws IOException {
        // Names are matched case-insensitively, and any other charset gets no mark.
        if (writeBOM && enc != null) {
            if (enc.equalsIgnoreCase("UTF-16LE")) {
                out.write(0xFF);
                out.write(0xFE);
            } else if (enc.equalsIgnoreCase("UTF-16BE")) {
                out.write(0xFE);
                out.write(0xFF);
            } else if (enc.equalsIgnoreCase("UTF8") || enc.equalsIgnoreCase("UTF-8")) {
                out.write(0xEF);
                out.write(0xBB);
                out.write( 0xBF);
            }
        }
        if (enc == null) {
            return new OutputStreamWriter(out);
        } else {
            return new OutputStreamWriter(out, enc);
        }
    }
    public static Writer createTextWriter(OutputStream out, String enc) throws IOException {
        return createTextWriter(out, enc, true);
    }

    public static String readAll(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buf = new char[8192];
        for(;;) {
            int len = reader.read(buf);
            if (len<0) {
                break;
            } else {
                text.append(buf, 0, len);
            }
        }
        return text.toString();
    }

    public static byte[] readAll(InputStream stream) throws IOException{
        // available() is only an estimate, so it just sizes the buffer, with a minimum of 64
        // bytes.
        int initialSize = stream.available();
        if (initialSize<64) initialSize = 64;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(initialSize);
        copyStream(stream, baos);
        baos.close();

        return baos.toByteArray();
    }

    public static String readText(InputStream stream, String enc) throws IOException {
        Reader reader = getTextReader(stream, enc);
        String text = readAll(reader);
        // Closing the reader also closes the given stream.
        reader.close();
        return text;
    }
}
