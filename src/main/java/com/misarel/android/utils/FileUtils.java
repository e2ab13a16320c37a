/*
 * Static helpers for paths, folders, whole-file reads and writes, MD5 checks and storage
 * locations. Writes go to a sibling ".tmp" file that ensureRename then moves over the target.
 * checkFileMd5 verifies a file whose name embeds its expected digest: it splits the name with
 * explode and hashes the contents with getFileMd5, which formats the digest through toHexString.
 * The directory getters prefer app-specific external storage and fall back to other locations.
 */
package com.misarel.android.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    public static String getFileName(String fullPath) {
        // Keeps everything after the last '/': "a/b/c.apk" gives "c.apk", and a path with no slash
        // (lastIndexOf -1, plus 1 = 0) comes back whole.
        return fullPath.substring(fullPath.lastIndexOf('/') + 1);
    }

    public static boolean fileExists(String fullPath) {
        File f = new File(fullPath);
        return f.exists();
    }

    public static void ensureFolder(File folder) throws IOException {
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                throw new IOException("Unable to mkdirs for " + folder.getAbsolutePath());
            }
        }
    }

    public static void ensureFolder(String path) throws IOException {
        ensureFolder(new File(path));
    }

    public static String readFileToString(File file) throws IOException {
        // The single-argument commons-io overload decodes with the platform default charset.
        return org.apache.commons.io.FileUtils.readFileToString(file);
    }

    public static String readFileToString(String path) throws IOException {
        return readFileToString(new File(path));
    }

    public static byte[] readFileToBytes(File file) throws IOException {
        return org.apache.commons.io.FileUtils.readFileToByteArray(file);
    }

    public static byte[] readFileToBytes(String path) throws IOException {
        return readFileToBytes(new File(path));
    }

    public static void writeStringToFile(File file, String content) throws IOException {
        // The content is written completely to the ".tmp" sibling first, so the target only
        // changes once the rename succeeds.
        File tmpFile = new File(file.getAbsolutePath() + ".tmp");
        org.apache.commons.io.FileUtils.writeStringToFile(tmpFile, content);
        ensureRename(tmpFile, file);
    }

    public static void writeBytesToFile(File file, byte[] bytes) throws IOException {
        File tmpFile = new File(file.getAbsolutePath() + ".tmp");
        org.apache.commons.io.FileUtils.writeByteArrayToFile(tmpFile, bytes);
        ensureRename(tmpFile, file);
    }

    public static void ensureRename(File from, File to) throws IOException {
        // If the first rename fails, the target is deleted and the rename is tried once more; a
        // second failure throws and leaves the temp file behind.
        if (!from.renameTo(to)) {
            to.delete();
            if (!from.renameTo(to)) {
                throw new IOException("rename " + from + " to " + to + " fail");
            }
        }
    }

    public static void delete(String fullPath) {
        File target = new File(fullPath);
        if (target.exists()) {
            target.delete();
        }
    }

    static char toHexChar(int i) {
        if ((0 <= i) && (i <= 9))
            return (char) ('0' + i);
        else
            return (char) ('a' + (i - 10));
    }

    public static String toHexString(byte[] bytes) {
        char[] chars = new char[2 * bytes.length];
        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 0xF drops the sign extension of the shift: byte 0xAB (-85) >> 4 is -6,
            // and -6 & 0xF is 10, giving 'a'. The low nibble 11 gives 'b', so the pair is "ab".
            chars[2 * i] = toHexChar((bytes[i] >> 4) & 0xF);
            chars[2 * i + 1] = toHexChar((bytes[i]) & 0xF);
        }

        return new String(chars);
    }

    public static String getFileMd5(File file) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        FileInputStream fis = new FileInputStream(file);
        // Reading in 4096-byte chunks keeps memory flat for large files, and the stream is closed
        // in finally even when a read throws. The result is 32 lowercase hex characters.
        byte[] dataBytes = new byte[4096];

        int nread = 0;
        try {
            while ((nread = fis.read(dataBytes)) > 0) {
                md.update(dataBytes, 0, nread);
            }
        } finally {
            fis.close();
        }
        byte[] mdbytes = md.digest();
        return toHexString(mdbytes);
    }

    public static List<String> explode(String delimiter, String string) {
        List<String> result = new ArrayList<String>();
        int lastPos = 0;
        while (true) {
            // Resumes one character after each match, which steps over the whole delimiter when it
            // is one character long. "a.b..c" yields [a, b, , c], a trailing delimiter adds an
            // empty last item, and a string without the delimiter yields one item.
            int pos = string.indexOf(delimiter, lastPos);
            if (pos < 0) {
                result.add(string.substring(lastPos));
                break;
            }
            result.add(string.substring(lastPos, pos));

            lastPos = pos + 1;
        }

        return result;
    }

    static boolean checkFileMd5(File file, int suffixIndex) throws NoSuchAlgorithmException, IOException {
        List<String> parts = explode(".", file.getName());
        // suffixIndex counts parts from the end. "name.md5.ext" has 3 parts, so index 2 reads part
        // 1; "name.md5.ext.tmp" has 4 parts, so index 3 also reads part 1. Too few parts returns
        // false instead of throwing.
        if (suffixIndex > parts.size()) {
            return false;
        }
        String fromName = parts.get(parts.size() - suffixIndex);
        String fromContent = getFileMd5(file);
        // Case is ignored, so an uppercase digest in the name still matches the lowercase hex from
        // getFileMd5.
        return fromName.equalsIgnoreCase(fromContent);
    }

    public static boolean checkFileMd5(File file) throws NoSuchAlgorithmException, IOException {
        // filename.md5.ext
        return checkFileMd5(file, 2);
    }

    public static boolean checkTmpFileMd5(File file) throws NoSuchAlgorithmException, IOException {
        // filename.md5.ext.tmp
        return checkFileMd5(file, 3);
    }


    public static String getDownloadPath(Context context) {
        // 优先 使用外部存储路径
        File path = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available, which leads to
        // the internal files-dir fallback.
        if (path != null) {
            return path.getAbsolutePath();
        }
        // 其次 使用系统存储路径
        path = context.getFilesDir();
        return path.getAbsolutePath();
    }

    public static String getApkDownloadPath(Context context) {
        // 优先 使用外部存储路径
        File path = context.getExternalFilesDir(null);
        if (path != null) {
            Log.d("FileUtils", "external apk_path=====" + " " + path.getAbsolutePath());
            return path.getAbsolutePath();
        }
        // 其次 使用公共下载目录
        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The public Downloads folder is tried only when app-specific external storage is missing,
        // and its path is returned whether or not mkdirs created it.
        if (null != path) {
            if (!path.exists()) {
                path.mkdirs();
            }
            Log.d("FileUtils", "public external apk_path=====" + " " + path.getAbsolutePath());
            return path.getAbsolutePath();
        } else {
            //外部存储路径获取失败的情况，用原始的私有目录
            path = context.getFilesDir();
            Log.d("FileUtils", "external apk_path=====" + " " + path.getAbsolutePath());
            return path.getAbsolutePath();
        }

    }

    public static boolean renameFile(String oldFilePath, String newFilePath) {
        try {
            File oldFile = new File(oldFilePath);
            File newFile = new File(newFilePath);
            // renameTo reports failure as false; any exception, such as one from a null path, is
            // printed and also turned into false.
            return oldFile.renameTo(newFile);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    public static boolean isExist(String filePath) {
        try {
            File file = new File(filePath);
            return file.exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }
}
