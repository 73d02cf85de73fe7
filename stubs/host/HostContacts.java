// Stand-in for the phone's contacts provider (authority "com.android.contacts"), which Robolectric
// doesn't have. SQLite tables for contacts, raw contacts and their data rows (names, phone
// numbers), queried with the app's projections, raw selections and sort orders; a contact's vCard
// is built from its rows when the app opens contacts/as_vcard/<lookup key>. addContact fills it.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class HostContacts extends ContentProvider {

    private static final String NAME = "vnd.android.cursor.item/name";
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";

    private SQLiteOpenHelper db;

    public static HostContacts install() {
        return Robolectric.setupContentProvider(HostContacts.class, "com.android.contacts");
    }

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase sql) {
                sql.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, lookup TEXT)");
                sql.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " display_name TEXT)");
                sql.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                        + " contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, display_name TEXT,"
                        + " lookup TEXT, sort_key_alt TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase sql, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table = path.get(0);
        if ("data".equals(table) && path.size() > 1 && "phones".equals(path.get(1))) {
            selection = "mimetype = '" + PHONE + "'" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
        }
        return db.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * The vCard of the contact whose lookup key ends contacts/as_vcard/.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String lookup = uri.getLastPathSegment();
        Cursor rows = db.getReadableDatabase().query("data", new String[] {"mimetype", "data1", "display_name"},
                "lookup = ?", new String[] {lookup}, null, null, "_id");
        StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:2.1\r\n");
        boolean found = false;
        while (rows.moveToNext()) {
            if (!found) {
                card.append("FN:").append(rows.getString(2)).append("\r\n");
                found = true;
            }
            if (PHONE.equals(rows.getString(0))) {
                card.append("TEL;CELL:").append(rows.getString(1)).append("\r\n");
            }
        }
        rows.close();
        if (!found) {
            throw new FileNotFoundException(uri.toString());
        }
        card.append("END:VCARD\r\n");
        try {
            File file = File.createTempFile("contact", ".vcf", getContext().getCacheDir());
            FileWriter out = new FileWriter(file);
            out.write(card.toString());
            out.close();
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are dropped: insert gives null, unlike the Android contacts provider, which
        // stores the row and returns its URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted, unlike the Android provider, which deletes matching rows and returns
        // their count.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is changed, unlike the Android provider, which updates matching rows and returns
        // their count.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, where the Android contacts provider returns the MIME type of
        // contact, raw contact and data URIs.
        return null;
    }

    /**
     * A contact with a name and one mobile number.
     */
    public void addContact(String name, String number) {
        SQLiteDatabase sql = db.getWritableDatabase();
        String lookup = "lookup-" + name.replace(' ', '-');
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("lookup", lookup);
        long contactId = sql.insert("contacts", null, contact);
        ContentValues raw = new ContentValues();
        raw.put("contact_id", contactId);
        raw.put("display_name", name);
        long rawId = sql.insert("raw_contacts", null, raw);
        for (String[] row : new String[][] {{NAME, name}, {PHONE, number}}) {
            ContentValues data = new ContentValues();
            data.put("raw_contact_id", rawId);
            data.put("contact_id", contactId);
            data.put("mimetype", row[0]);
            data.put("data1", row[1]);
            data.put("data2", PHONE.equals(row[0]) ? "2" : null);
            data.put("display_name", name);
            data.put("lookup", lookup);
            data.put("sort_key_alt", name);
            sql.insert("data", null, data);
        }
    }
}
