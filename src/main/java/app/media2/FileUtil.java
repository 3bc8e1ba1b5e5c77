/*
 * Utility helpers for file handling: they format byte counts for display, read file sizes and text
 * from disk, gather the URIs a picker intent returns, and check whether a set of files goes over a
 * fixed total of 2097152 bytes (2 × 1024 × 1024). Each method is static and stands alone. The only
 * shared state is the lazily created size formatter.
 */
package app.media2;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.file.FileInfo;

public class FileUtil {

    /**
     * The index into this array is the power of 1024 used as the divisor, so 0 means bytes and 2
     * means megabytes; larger sizes are capped at MB.
     */
    private static final String[] unitNames = new String[]{"B", "KB", "MB"};

    private static DecimalFormat sizeFormatter;

    /**
     * @return True if not null and not empty.
     */
    public static boolean isNonEmpty(FileInfo fi){
        return fi != null && fi.isNotEmpty();
    }

    /**
     * Convert file size to more human-friendly format. 'B', 'KB' or 'MB' will be used.
     */
    public static String formatFileSize(long bytes) {
        // Zero or negative sizes return "0" with no unit; this also keeps Math.log10 away from
        // non-positive input.
        if (bytes <= 0) {
            return "0";
        }

        // Picks the unit by taking the base-1024 logarithm and truncating it. For example, 1536
        // gives about 1.06, so the unit is 1 (KB).
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        // A size of 5 GB gives 3, which is clamped to 2, so the result is shown in MB (for example
        // "5120MB").
        if (digitGroups >= unitNames.length) {
            digitGroups = unitNames.length - 1;
        }

        if (sizeFormatter == null) {
            sizeFormatter = new DecimalFormat("###0.#");
        }

        // Divides by 1024 raised to the chosen power and keeps at most one fraction digit: 1536
        // becomes "1.5KB" and 500 becomes "500B".
        return String.format("%s%s", sizeFormatter.format(bytes / Math.pow(1024, digitGroups)),
                unitNames[digitGroups]);
    }

    /**
     * @return 0 if sPath is not existing
     */
    public static int getFileSize(String sPath) {
        File myFile = new File(sPath);

        if (!myFile.exists())
            return 0;

        int f_size = 0;
        // The size is whatever FileInputStream.available() reports. It stays 0 when the file is
        // missing or opening it throws an IOException.
        try (FileInputStream f = new FileInputStream(myFile)) {
            f_size = f.available();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return f_size;
    }

    /**
     * Retrieve multiple Uri from an intent.
     *
     * @return List<Uri> could be empty but not null
     */
    public static List<Uri> getIntentUris(Intent data) {
        List<Uri> uris = new ArrayList<>();

        if (data != null) {
            // The single data URI is added first. Clip items that equal it are skipped, so a
            // picker that sets both does not give a duplicate; repeats among the clip items
            // themselves are all kept.
            Uri selectedImageUri = data.getData();
            ClipData clipData = data.getClipData();
            if (selectedImageUri != null) {
                uris.add(selectedImageUri);
            }

            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    if (item.getUri() != null && !item.getUri().equals(selectedImageUri)) {
                        uris.add(item.getUri());
                    }
                }
            }
        }

        return uris;
    }

    /**
     * Whether the total size of the files exceeds 2 MB.
     */
    public static boolean exceedsSizeLimit(List<FileInfo> listFileToShare) {
        // Sums FileInfo.getSize() as a long; an empty list gives 0 and therefore false.
        long totalSize = 0;
        for(FileInfo fileInfo : listFileToShare) {
            totalSize += fileInfo.getSize();
        }
        return totalSize > 2097152L;
    }

    /**
     * Same 2097152-byte threshold as exceedsSizeLimit, applied to raw sizes.
     */
    public static boolean arrayExceedsSizeLimit(long[] fileSizes) {
        long totalSize = 0;
        for(long fileSize : fileSizes) {
            totalSize += fileSize;
        }
        return totalSize > 2097152L;
    }

    public static boolean pathsExceedSizeLimit(List<String> filePaths) {
        int totalSize = 0;
        for(String filePath : filePaths) {
            // Paths that do not exist add 0, through getFileSize.
            totalSize += FileUtil.getFileSize(filePath);
        }
        return totalSize > 2097152;
    }

    public static String readFileText(String path) {

        String fileText = "";
        // Reads as many bytes as available() reports in one read call and decodes them as UTF-8;
        // any exception leaves the result as the empty string.
        try (FileInputStream input = new FileInputStream(path)) {
            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            fileText = TextCodec.decodeString(buffer, 0, size, "UTF-8");
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return fileText;
    }
}
