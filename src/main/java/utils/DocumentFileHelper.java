package utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a document the user picked through the storage access framework (a content uri): its
 * display name, its content type and its bytes, copied into a local file for upload.
 */
public final class DocumentFileHelper {

    public static final DocumentFileHelper INSTANCE = new DocumentFileHelper();

    private DocumentFileHelper() {
    }

    /** The name the provider shows for the document, else the uri's last path segment. */
    public String getFileName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        return uri.getLastPathSegment();
    }

    public String getContentType(Context context, Uri uri) {
        return context.getContentResolver().getType(uri);
    }

    /** Copies the document into destination; null when it cannot be read or written. */
    public File copyToFile(Context context, Uri uri, File destination) {
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             OutputStream output = new FileOutputStream(destination)) {
            if (input == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
            }
            return destination;
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /** Copies the document into the one cache file kept for a document being uploaded; null on failure. */
    public File getFileFromUri(Context context, Uri uri) {
        return copyToFile(context, uri, new File(context.getCacheDir(), "uploaddocument"));
    }

    /** The name and content type a picked document had, sent with its upload. */
    public static class FileInfo {
        private final String name;
        private final String contentType;

        public FileInfo(String name, String contentType) {
            this.name = name;
            this.contentType = contentType;
        }

        public String getName() {
            return name;
        }

        public String getContentType() {
            return contentType;
        }
    }
}
