package filemanger.manager.iostudio.manager.utils;

/**
 * MIME type of a path or uri string, from its extension.
 */
public class MimeTypeUtils {

    public static String guessMimeType(String pathOrUri) {
        if (StorageFiles.isApk(pathOrUri)) {
            return "application/vnd.android.package-archive";
        }
        String mimeType = StorageFiles.getMimeType(pathOrUri);
        return mimeType == null ? "*/*" : mimeType;
    }
}
