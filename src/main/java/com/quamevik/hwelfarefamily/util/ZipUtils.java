/*
 * Extracts a zip stream under an output folder, creating folders as needed and overwriting
 * existing files; an input with no entries fails with a ZipException.
 */
package com.quamevik.hwelfarefamily.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    public static void UnZipFolder(String zipFileString, String outPathString) throws Exception {
        // The file stream is closed when the overload below closes the ZipInputStream that wraps
        // it.
        UnZipFolder(new FileInputStream(zipFileString), outPathString);
    }

    public static void UnZipFolder(InputStream inputStream, String outPathString) throws Exception {
        try (ZipInputStream inZip = new ZipInputStream(inputStream)) {
            ZipEntry zipEntry = inZip.getNextEntry();
            // A non-zip input, such as the text file in AppTest, yields no first entry, and so
            // does an empty archive.
            if (zipEntry == null) {
                throw new ZipException("not a zip file");
            }
            byte[] buffer = new byte[8192];
            for (; zipEntry != null; zipEntry = inZip.getNextEntry()) {
                File file = new File(outPathString, zipEntry.getName());
                if (zipEntry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // An archive may list a file without an entry for its folder, for example
                // js/app.js alone, so the parent folder is created here.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    for (int len; (len = inZip.read(buffer)) != -1; ) {
                        out.write(buffer, 0, len);
                    }
                }
            }
        }
    }
}
