/*
 * Reads or writes a whole text file in one call, closing the stream through try-with-resources.
 * Reading prefers a leading byte order mark over enc, and writing adds one for UTF-8 and
 * UTF-16LE/BE.
 */
package com.quabefen.live4dresults.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class FileTools {
    public static String readTextFile(File file, String enc) throws IOException {
        try (Reader reader = IOTools.getTextReader(new BufferedInputStream(new FileInputStream(file)), enc)) {
            return IOTools.readAll(reader);
        }
    }

    public static void writeTextFile(File file, String content, String enc) throws IOException {
        try(Writer writer = IOTools.createTextWriter(new BufferedOutputStream(new FileOutputStream(file)), enc)) {
            writer.write(content);

        }
    }
}
