/*
 * Opens one zip archive and reads its entries, looked up by name or enumerated, either writing an
 * entry to a file or decoding it into a String. File extraction writes to targetPath plus ".tmp",
 * syncs it to disk and only then renames it to the target. Lookups by name throw
 * FileNotFoundException for a missing entry. The archive stays open until close is called.
 */
package com.misarel.android;

import android.util.Log;

import com.misarel.android.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 *  A helper class for extracting files from Zip/war/ear files
 */
public class ZipExtractor {

    ZipFile zf;

    public ZipExtractor(String path) throws IOException {
        zf = new ZipFile(new File(path));
    }

    public ZipExtractor(File file) throws IOException {
        zf = new ZipFile(file);
    }

    public int size() {
        return zf.size();
    }

    public boolean exists(String fileName) {
        return zf.getEntry(fileName) != null;
    }

    /**
     * Turns a missing entry into a FileNotFoundException naming the entry and the archive, instead
     * of returning null.
     */
    private ZipEntry getEntry(String fileName) throws FileNotFoundException {
        ZipEntry entry = zf.getEntry(fileName);
        if (entry == null) {
            throw new FileNotFoundException("Entry " + fileName + " not found in " + zf.getName());
        }
        return entry;
    }

    public Enumeration<? extends ZipEntry> entries() {
        return zf.entries();
    }

    public void extractFile(ZipEntry entry, String targetPath) throws IOException{
        byte[] buff = new byte[4096];
        InputStream is = zf.getInputStream(entry);
        // Example: a target of a/b.lua is first written as a/b.lua.tmp and renamed once complete.
        File targetFile = new File(targetPath + ".tmp");
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(targetFile);
            while (true) {
                int n = is.read(buff);
                if (n < 0) break;
                os.write(buff, 0, n);
            }
            // Forces the written bytes to storage before the rename.
            os.getFD().sync();
            os.close();
            // Set to null after a successful close so that the finally block does not close it a
            // second time.
            os = null;
            FileUtils.ensureRename(targetFile, new File(targetPath));
        } finally {
            // Close errors are only logged, so they do not replace an exception thrown by the
            // copy.
            try {
                is.close();
                if (os != null)
                    os.close();
            } catch (Exception e) {
                Log.e("ZipExtractor", e.getMessage(), e);
            }
        }
    }

    public void extractFile(String fileName, String targetPath) throws IOException {
        ZipEntry entry = getEntry(fileName);
        extractFile(entry, targetPath);
    }

    String extractFileToString(ZipEntry entry) throws IOException {
        byte[] buff = new byte[4096];
        InputStream is = zf.getInputStream(entry);
        try {
            // collect all bytes first so multi-byte characters are not split at buffer boundaries
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while (true) {
                int n = is.read(buff);
                if (n < 0) break;
                bos.write(buff, 0, n);
            }
            // Decodes with the platform default charset, which is UTF-8 on Android.
            return new String(bos.toByteArray());
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                Log.e("ZipExtractor", e.getMessage(), e);
            }
        }
    }

    public String extractFileToString(String fileName) throws IOException {
        ZipEntry entry = getEntry(fileName);
        return extractFileToString(entry);
    }

    public void close() throws IOException {
        zf.close();
    }
}
