/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric lacks.
 * SQLite-backed; one contact per raw contact (contact_id = raw contact _id). Serves the URIs the app uses.
 */
package com.taldabex.pth.stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;

public class ContactsStubProvider extends ContentProvider {

    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String EMAIL = "vnd.android.cursor.item/email_v2";
    private static final int PHONES = 1, EMAILS = 2, DATA = 3, RAW = 4, ENTITY = 5, CONTACTS = 6, CONTACT = 7, LOOKUP = 8;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        URIS.addURI(a, "data/phones", PHONES);
        URIS.addURI(a, "data/emails", EMAILS);
        URIS.addURI(a, "data", DATA);
        URIS.addURI(a, "raw_contacts", RAW);
        URIS.addURI(a, "raw_contacts/#/entity", ENTITY);
        URIS.addURI(a, "contacts", CONTACTS);
        URIS.addURI(a, "contacts/#", CONTACT);
        URIS.addURI(a, "phone_lookup/*", LOOKUP);
    }
    // data1/data2 are TEXT as in the real provider; display_name comes from the raw contact's name row.
    private static final String[] SCHEMA = {
        "CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT,"
            + " sourceid TEXT, starred INTEGER NOT NULL DEFAULT 0, photo_thumb_uri TEXT)",
        "CREATE TABLE data(_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
            + " data1 TEXT, data2 TEXT)",
        "CREATE VIEW v_raw AS SELECT r.*, r._id AS contact_id, (SELECT data1 FROM data WHERE raw_contact_id = r._id"
            + " AND mimetype = 'vnd.android.cursor.item/name' ORDER BY _id LIMIT 1) AS display_name, EXISTS (SELECT 1 FROM data"
            + " WHERE raw_contact_id = r._id AND mimetype = 'vnd.android.cursor.item/phone_v2') AS has_phone_number FROM raw_contacts r",
        "CREATE VIEW v_data AS SELECT d.*, r.contact_id, r.display_name, r.starred, r.has_phone_number, r.photo_thumb_uri,"
            + " r.account_type, r.account_name, r.sourceid FROM data d JOIN v_raw r ON r._id = d.raw_contact_id"
    };
    // A number's digits (and +), for PhoneLookup; NULL when there are none, so it never matches.
    private static final String DIGITS = "NULLIF(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(data1, ' ', ''), '-', ''), '(', ''), ')', ''), '.', ''), '')";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = inMemory(getContext(), SCHEMA);
        return true;
    }

    /** An in-memory database made with the given statements; the call log's too. */
    static SQLiteDatabase inMemory(Context context, final String... schema) {
        return new SQLiteOpenHelper(context, null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                for (String s : schema) d.execSQL(s);
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int from, int to) {
            }
        }.getWritableDatabase();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String table = "v_data", where = null, group = null;
        String[] fixed = {};
        switch (URIS.match(uri)) {
            case PHONES: where = "mimetype = ?"; fixed = new String[]{PHONE}; break;
            case EMAILS: where = "mimetype = ?"; fixed = new String[]{EMAIL}; break;
            case RAW: table = "v_raw"; break;
            case ENTITY: table = "v_raw"; where = "_id = ?"; fixed = new String[]{uri.getPathSegments().get(1)}; break;
            // Phone lookup here keeps a phone row only when its number, stripped of spaces,
            // dashes, brackets and dots, equals the stripped lookup digits exactly. It returns
            // data-view columns grouped per contact. The platform provider matches numbers more
            // loosely and returns PhoneLookup columns.
            case LOOKUP:
                where = "mimetype = ? AND " + DIGITS + " = ?";
                fixed = new String[]{PHONE, uri.getLastPathSegment().replaceAll("[^+0-9]", "")};
                group = "contact_id";
                break;
            case DATA: break;
            default: throw new IllegalArgumentException("Unsupported URI " + uri);
        }
        return db.query(table, projection, DatabaseUtils.concatenateWhere(where, selection),
                join(fixed, args), group, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int m = URIS.match(uri);
        if (m != RAW && m != DATA) throw new IllegalArgumentException("Unsupported URI " + uri);
        return ContentUris.withAppendedId(uri, db.insertOrThrow(m == RAW ? "raw_contacts" : "data", "_id", values));
    }

    // Selections may name view columns (contact_id, display_name), so rows are picked through the view.
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        switch (URIS.match(uri)) {
            case DATA: return db.update("data", values, in("v_data", selection), args);
            case CONTACTS: return db.update("raw_contacts", values, in("v_raw", selection), args);
            default: throw new IllegalArgumentException("Unsupported URI " + uri);
        }
    }

    // Deleting a contact removes its raw contact and that raw contact's data rows.
    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int m = URIS.match(uri);
        if (m != CONTACT && m != CONTACTS) throw new IllegalArgumentException("Unsupported URI " + uri);
        if (m == CONTACT) {
            selection = DatabaseUtils.concatenateWhere("_id = ?", selection);
            args = join(new String[]{uri.getLastPathSegment()}, args);
        }
        // Rows are removed at once here, whereas the platform provider first only marks a sync
        // account's raw contacts as deleted.
        int n = db.delete("raw_contacts", in("v_raw", selection), args);
        db.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
        return n;
    }

    // A batch is applied as one transaction, as the real provider does.
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops) throws OperationApplicationException {
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(ops);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * This stub gives null for every URI, unlike the platform provider, which returns the MIME
     * type of each contacts URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String[] join(String[] fixed, String[] args) {
        return args == null ? fixed : DatabaseUtils.appendSelectionArgs(fixed, args);
    }

    private static String in(String view, String selection) {
        return "_id IN (SELECT _id FROM " + view + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")";
    }
}
