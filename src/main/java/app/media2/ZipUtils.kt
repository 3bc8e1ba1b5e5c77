package app.media2

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipUtils {
    @JvmStatic
    fun zipFiles(srcFiles: Array<File?>, zipFile: File?) {
        // Every failure is printed and swallowed, including a null entry in srcFiles or two files
        // with the same name (a duplicate zip entry). Callers get no signal, and a partial zip may
        // remain.
        try {
            // Create a buffer for reading the files
            val buf = ByteArray(16384)

            // Create the ZIP file
            ZipOutputStream(FileOutputStream(zipFile)).use { out ->
                // Compress the files
                for (file in srcFiles) {
                    // Add ZIP entry to output stream.
                    out.putNextEntry(ZipEntry(file!!.name))
                    val input = FileInputStream(file)
                    input.use {
                        // Transfer bytes from the file to the ZIP file
                        var len: Int
                        // read returns -1 at end of file, which ends the loop. The single 16 KB
                        // buffer is reused across all files.
                        while (input.read(buf).also { len = it } > 0) {
                            out.write(buf, 0, len)
                        }
                    }
                }

                // Complete the entry
                out.closeEntry()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
