/*
 * Static helpers for file I/O in app storage: copying streams to files, writing byte arrays,
 * creating per-identifier and temporary directories, turning hex strings into bytes, splitting
 * file names, and packing a list of files into one flat zip archive. The class keeps no state, so
 * each method stands alone. Most methods log I/O errors through both Android Log and XLog and
 * return normally, so callers learn of failure only from a return value or not at all; copyFile
 * instead lets IOException propagate, and filesToZip rethrows FileNotFoundException unchecked.
 */
package com.lornerix.safety.utils;

import android.content.Context;
import android.util.Log;

import com.elvishew.xlog.XLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Global {
    public Global() {
    }

    /**
     * Reads is to its end and writes everything to dst, creating or truncating it; the finally
     * block closes the input, which also closes is, and flushes then closes the output even when
     * the copy throws, while the IOException still reaches the caller.
     */
    public static void copyFile(InputStream is, File dst) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(is);
            out = new BufferedOutputStream(new FileOutputStream(dst));
            byte[] buffer = new byte[100000];

            int read;
            // read returns -1 only at end of stream, so a zero-length read just loops again.
            while((read = in.read(buffer)) > -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            if (in != null) {
                in.close();
            }

            if (out != null) {
                out.flush();
                out.close();
            }
        }

    }

    /**
     * mkdirs builds any missing parents, so the first call also creates the filesDir/id folder;
     * both subfolders are created independently and a failed mkdirs is ignored.
     */
    public static void createIdentifierDirectory(Context context, String id) {
        String picFileCachePath = context.getFilesDir().getPath();
        String localtile = picFileCachePath + "/" + id + "/localtile";
        File localPath = new File(localtile);
        if (!localPath.exists()) {
            localPath.mkdirs();
        }

        String TIFFPath = picFileCachePath + "/" + id + "/TIFF";
        File tiffPath = new File(TIFFPath);
        if (!tiffPath.exists()) {
            tiffPath.mkdirs();
        }

    }

    /**
     * Creates no file: it only ensures the directory fileName/tmp/ exists and returns that path
     * with its trailing slash, so callers can append a file name directly.
     */
    public static String createTmpZipFile(String fileName) {
        String tmpZipPath = fileName + "/tmp/";
        File tmpPath = new File(tmpZipPath);
        if (!tmpPath.exists()) {
            tmpPath.mkdirs();
        }

        return tmpZipPath;
    }

    public static String getUUID() {
        String uuid = UUID.randomUUID().toString();
        // The UUID text is 36 characters in 8-4-4-4-12 groups with hyphens at indexes 8, 13, 18
        // and 23; these substrings skip the four hyphens, leaving 32 hex characters.
        uuid = uuid.substring(0, 8) + uuid.substring(9, 13) + uuid.substring(14, 18) + uuid.substring(19, 23) + uuid.substring(24);
        return uuid;
    }

    /**
     * Two hex characters make one byte, high nibble first, so "0aff" gives {0x0a, (byte) 0xff};
     * null or "" returns null, and an odd-length string throws StringIndexOutOfBoundsException on
     * the last pair.
     */
    public static byte[] hexStrToBytes(String source) {
        byte[] sourceBytes;
        if (source != null && !source.equals("")) {
            int length = source.length();
            sourceBytes = new byte[length / 2];

            for (int i = 0; i < length; i += 2) {
                // Example "a5": digit('a') is 10, shifted left 4 gives 160, plus 5 is 165, and the
                // cast to byte stores -91, which is 0xA5.
                sourceBytes[i / 2] = (byte) ((Character.digit(source.charAt(i), 16) << 4) + Character.digit(source.charAt(i + 1), 16));
            }

            return sourceBytes;
        } else {
            return null;
        }
    }

    /**
     * Any exception is logged and swallowed, so the caller cannot tell whether the file was fully
     * written.
     */
    public static void createFileWithByte(byte[] bytes, String filedir) {
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        File file = null;

        try {
            file = new File(filedir);
            // Deleting before createNewFile makes the new content replace the old file rather than
            // mix with it.
            if (file.exists()) {
                file.delete();
            }

            file.createNewFile();
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(bytes);
            bos.flush();
        } catch (Exception e) {
            Log.e("ContentValues", Log.getStackTraceString(e));
            XLog.e("Error:", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e("ContentValues", Log.getStackTraceString(e));
                    XLog.e("Error:", e);
                }
            }

            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                    Log.e("ContentValues", Log.getStackTraceString(e));
                    XLog.e("Error:", e);
                }
            }

        }

    }

    /**
     * Does nothing if the path already exists; mkdirs creates missing parents and its result is
     * ignored.
     */
    public static void createFileDir(String filepath) {
        File file = new File(filepath);
        if (!file.exists()) {
            file.mkdirs();
        }

    }

    /**
     * Copies until end of stream and closes both streams. An existing file is truncated by
     * FileOutputStream.
     */
    public static void inputStreamToFile(InputStream ins, String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }

            try (InputStream in = ins; OutputStream os = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];

                int bytesRead;
                while ((bytesRead = in.read(buffer, 0, 8192)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            Log.e("ContentValues", Log.getStackTraceString(e));
            XLog.e("Error:", e);
        }

    }

    /**
     * Null or empty input is returned as is, and a name without a dot comes back whole;
     * "photo.png" gives "photo".
     */
    public static String getFileNameNoEx(String filename) {
        if (filename != null && filename.length() > 0) {
            // Only the last dot counts, so "a.tar.gz" gives "a.tar" and a leading dot gives "".
            int dot = filename.lastIndexOf('.');
            if (dot > -1 && dot < filename.length()) {
                return filename.substring(0, dot);
            }
        }

        return filename;
    }

    /**
     * Returns the text after the last dot, so "a.tar.gz" gives "gz"; with no dot, or a dot as the
     * final character, the whole filename is returned unchanged, e.g. "readme" gives "readme".
     */
    public static String getExtensionName(String filename) {
        if (filename != null && filename.length() > 0) {
            int dot = filename.lastIndexOf('.');
            if (dot > -1 && dot < filename.length() - 1) {
                return filename.substring(dot + 1);
            }
        }

        return filename;
    }

    /**
     * Returns the text after the last '/', so "dir/x.png" gives "x.png" and "dir/" gives ""; a
     * path without '/' gives null.
     */
    public static String getFileName(String pathandname) {
        int start = pathandname.lastIndexOf("/");
        int end = pathandname.length();
        return start != -1 && end != -1 ? pathandname.substring(start + 1, end) : null;
    }

    /**
     * Builds dirPath/zipFileName.zip with one entry per existing file and silently skips paths
     * that do not exist. It returns false without writing for an empty list or an existing
     * archive, true only when every entry is written and closing succeeds, and false after any
     * other IOException.
     */
    public static boolean filesToZip(List<String> files, String dirPath, String zipFileName) {
        if (files.size() <= 0) {
            return false;
        } else {
            boolean zipped = false;
            BufferedInputStream origin = null;
            ZipOutputStream out = null;

            try {
                // An existing archive is never overwritten; the method returns false instead.
                File zipFile = new File(dirPath + "/" + zipFileName + ".zip");
                if (zipFile.exists()) {
                    return false;
                }

                FileOutputStream dest = new FileOutputStream(zipFile);
                out = new ZipOutputStream(new BufferedOutputStream(dest));
                byte[] data = new byte[10240];

                int count;
                for (int i = 0; i < files.size(); ++i) {
                    File currentFile = new File(files.get(i));
                    if (currentFile.exists()) {
                        // Entries use only the base name, so two files with the same name in
                        // different folders make putNextEntry throw a ZipException, which ends the
                        // loop through the IOException handler with false.
                        ZipEntry entry = new ZipEntry(currentFile.getName());
                        out.putNextEntry(entry);
                        FileInputStream fi = new FileInputStream(currentFile);
                        origin = new BufferedInputStream(fi, 10240);

                        while ((count = origin.read(data, 0, 10240)) != -1) {
                            out.write(data, 0, count);
                        }
                        // Each input is closed before the next entry starts; origin still refers
                        // to it, and closing it again in the finally block has no further effect.
                        origin.close();
                    }
                }

                zipped = true;
            } catch (FileNotFoundException e) {
                Log.e("ContentValues", Log.getStackTraceString(e));
                // A missing target folder surfaces here and is rethrown unchecked, not returned as
                // false.
                throw new RuntimeException(e);
            } catch (IOException e) {
                Log.e("ContentValues", Log.getStackTraceString(e));
                XLog.e("Error:", e);
            } finally {
                try {
                    if (origin != null) {
                        origin.close();
                    }

                    if (out != null) {
                        out.close();
                    }

                } catch (IOException e) {
                    Log.e("ContentValues", Log.getStackTraceString(e));
                    XLog.e("Error:", e);
                    // the archive is not complete when closing fails
                    zipped = false;
                }

            }

            return zipped;
        }
    }
}
