/*
 * Copies the device log buffer into a file by running logcat as a child process and streaming its
 * output.
 */
package app.media2;

import com.belrazo.util.IOUtilsCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LogFileWriter {

    public static void writeLogcat(File outFileName) throws IOException {
        // false truncates earlier contents; pipeLogcat closes this stream when it is done.
        FileOutputStream fos = new FileOutputStream(outFileName, false);
        pipeLogcat(fos);
    }

    private static void pipeLogcat(OutputStream out) throws IOException {
        InputStream in = null;
        byte[]buf = new byte[2048];
        try {
            // -d dumps the current buffer and exits so the read loop ends; -v time adds timestamps
            // and *:D keeps debug level and above for every tag.
            Process logcat = Runtime.getRuntime().exec("logcat -d -v time *:D");
            in = logcat.getInputStream();
            int read = in.read(buf);
            // Copies in 2048-byte chunks until read returns -1 at end of stream.
            while(read != -1) {
                out.write(buf, 0, read);
                read = in.read(buf);
            }
            out.flush();
        } finally {
            IOUtilsCompat.closeQuietly(in);
            IOUtilsCompat.closeQuietly(out);
        }
    }
}
