/*
 * Turns a shared Uri into a FileInfo, preferring a real file on disk. createdFromUri first tries
 * the Uri's own path, then the MediaStore data column from a content query. Only when neither
 * names an existing file does it build a UriFileInfo with a placeholder path that supplies a name
 * and extension. That object keeps the Uri as a string and reopens it through the app's
 * ContentResolver on every getInputStream call.
 */
package com.zalvilor.android.airshare.bean;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.zalvilor.android.airshare.SmartShare;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class UriFileInfo extends CompatibleFileInfo {
    private String mUriString;
    
    public static FileInfo createdFromUri(Uri uri, String type, Context context) {
        // A path that is null or names no existing file leaves filePath null, which sends the
        // method on to the content query.
        String filePath = uri.getPath();
        if (uri.getPath() != null) {
            if (!(new File(uri.getPath()).exists())) {
                filePath = null;
            }
        }

        if (filePath == null) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = null;
            try {
                // Only IllegalArgumentException is caught here, and the cursor is closed in the
                // finally block on every path.
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    // A -1 means the provider has no such column, so the throwing lookup is
                    // reached only when the column exists.
                    if ((cursor.getColumnIndex(MediaStore.Images.Media.DATA)) != -1) {
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        if (cursor.moveToFirst()) {
                            filePath = cursor.getString(column_index);
                            if (filePath == null || !new File(filePath).exists()) {
                                filePath = null;
                            }
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        FileInfo fileInfo = null;
        if (filePath == null) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            String dummy = null;
            String[] segments = uri.toString().split("/");
            if (segments.length > 0) {
                dummy = "/dev/null/" + segments[segments.length - 1] + '.' + extension;
            }
            // Reached only when splitting yields no segments; the Uri's hash code then names the
            // file.
            if (dummy == null) {
                dummy = "/dev/null/" + uri.hashCode() + '.' + extension;
            }
            fileInfo = new UriFileInfo(dummy, uri);
        } else {
            final File file = new File(filePath);
            fileInfo = FileInfo.createFromFile(file);
        }
        return fileInfo;
    }
    
    private UriFileInfo(String path, Uri uri) {
        // Passes -1 for the size, since no file size is read from the Uri.
        super(path, -1L);
        this.mUriString = uri.toString();
    }
    
    @Override
    public InputStream getInputStream() throws FileNotFoundException {
        Uri uri = Uri.parse(mUriString);
        ContentResolver resolver = SmartShare.getInstance().getContentResolver();
        return resolver.openInputStream(uri);
    }
}
