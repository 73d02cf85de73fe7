// Stand-in for the phone's media provider (authority "media"), which Robolectric doesn't have. One
// SQLite table of files; content://media/external/{images,audio,video}/media are its pictures,
// music and videos, content://media/external/file all of it. Queries take the projection,
// selection and sort order as the app writes them (raw SQL, COUNT(*)/SUM(_size)); inserts and
// deletes work the same way. addFile fills it, as the phone's media scanner would.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

public class HostMediaStore extends ContentProvider {

    public static final int FILE = 0;
    public static final int IMAGE = 1;
    public static final int AUDIO = 2;
    public static final int VIDEO = 3;

    private SQLiteOpenHelper db;

    public static HostMediaStore install() {
        return Robolectric.setupContentProvider(HostMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase sql) {
                sql.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, _size INTEGER, mime_type TEXT, media_type INTEGER,"
                        + " title TEXT, title_key TEXT, date_added INTEGER, date_modified INTEGER,"
                        + " datetaken INTEGER, duration INTEGER, artist TEXT, album TEXT,"
                        + " album_id INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase sql, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The media type a URI stands for, FILE for content://media/external/file. */
    private static int mediaType(Uri uri) {
        List<String> path = uri.getPathSegments();
        String kind = path.size() > 1 ? path.get(1) : "";
        return "images".equals(kind) ? IMAGE : "audio".equals(kind) ? AUDIO : "video".equals(kind) ? VIDEO : FILE;
    }

    private static boolean isMediaTable(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.size() >= 2 && ("file".equals(path.get(1)) || path.size() >= 3 && "media".equals(path.get(2)));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!isMediaTable(uri)) {
            return null;
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        where(builder, uri);
        return builder.query(db.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    private static void where(SQLiteQueryBuilder builder, Uri uri) {
        int type = mediaType(uri);
        if (type != FILE) {
            builder.appendWhere("media_type = " + type);
        }
        List<String> path = uri.getPathSegments();
        if (path.size() == 4) {
            builder.appendWhere((type != FILE ? " AND " : "") + "_id = " + Long.parseLong(path.get(3)));
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("media_type", mediaType(uri));
        long id = db.getWritableDatabase().insert("files", null, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        where(builder, uri);
        Cursor ids = builder.query(db.getReadableDatabase(), new String[] {"_id"}, selection, selectionArgs, null, null, null);
        int deleted = 0;
        while (ids.moveToNext()) {
            // Only the table row goes; the file at _data stays on disk, whereas Android's media
            // provider also deletes the file itself.
            deleted += db.getWritableDatabase().delete("files", "_id = ?", new String[] {ids.getString(0)});
        }
        ids.close();
        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always returns 0 and changes no row, whereas Android's media provider applies the values
        // to the matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, whereas Android's media provider reports a MIME type for its
        // collection and item URIs.
        return null;
    }

    /**
     * Records a file as the media scanner would; the media type follows its MIME type.
     */
    public Uri addFile(File file, long dateTaken, long durationMillis) {
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        int type = mime == null ? FILE : mime.startsWith("image/") ? IMAGE
                : mime.startsWith("audio/") ? AUDIO : mime.startsWith("video/") ? VIDEO : FILE;
        String title = name.substring(0, name.lastIndexOf('.'));
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("_size", file.length());
        values.put("mime_type", mime);
        values.put("title", title);
        values.put("title_key", title.toLowerCase());
        // date_added is taken from dateTaken, not from the moment the row is inserted as on a
        // device.
        values.put("date_added", dateTaken / 1000);
        values.put("date_modified", dateTaken / 1000);
        values.put("datetaken", dateTaken);
        values.put("duration", durationMillis);
        // Every file gets the same artist, album and album_id here, whereas the real media scanner
        // reads them from the file's own tags.
        values.put("artist", "Sample Artist");
        values.put("album", "Samples");
        values.put("album_id", 1);
        Uri base = Uri.parse("content://media/external/" + (type == IMAGE ? "images/media" : type == AUDIO
                ? "audio/media" : type == VIDEO ? "video/media" : "file"));
        return insert(base, values);
    }
}
