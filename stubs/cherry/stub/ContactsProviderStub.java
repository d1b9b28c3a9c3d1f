/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. It keeps raw contacts and their data rows in an in-memory SQLite database, with one
 * contact per raw contact, and answers the contact and phone queries that this app makes.
 * Register it with Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY).
 */
package cherry.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Inserts go to the table named by the URI's last segment, and queries read two views over those
 * tables whose contact id is the raw contact id.
 */
public class ContactsProviderStub extends ContentProvider {

    private static final int CONTACT = 1, PHONES = 2, RAW_CONTACTS = 3, DATA = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*/#", CONTACT);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
        db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, n.data1 AS display_name FROM raw_contacts r"
                + " LEFT JOIN data n ON n.raw_contact_id = r._id AND n.mimetype = 'vnd.android.cursor.item/name'");
        db.execSQL("CREATE VIEW phones AS SELECT _id, raw_contact_id AS contact_id, data1, data2 FROM data"
                + " WHERE mimetype = 'vnd.android.cursor.item/phone_v2'");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (MATCHER.match(uri)) {
            case CONTACT:
                builder.setTables("contacts");
                // Only the trailing id selects the row; the lookup key, which the real provider
                // checks, is ignored.
                selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[]{uri.getLastPathSegment()});
                break;
            case PHONES:
                builder.setTables("phones");
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != RAW_CONTACTS && match != DATA) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        long id = db.insertOrThrow(uri.getLastPathSegment(), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        // The real provider gives a MIME type for contact URIs; this stub gives null.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
