/*
 * Stream helpers: quiet closing and a buffered copy that leaves closing to the caller.
 */
package filemanger.manager.iostudio.manager.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copies in 1 KB chunks, flushing after each write, until read returns -1; a null stream on
     * either side makes it return without copying.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        if (is == null || os == null) return;

        int len = 0;
        byte[] buffer = new byte[1024];
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
            os.flush();
        }
    }
}
